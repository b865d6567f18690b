/*
 * Shows one log entry's details as a single-section list with one row per populated field, and
 * opens a map when the map row is tapped. onCreate fills visibleKeys from the entry in detailKeys
 * order. The row index doubles as the view type, so holderForType and each holder's bind read the
 * same key by that index. The entry must already be set before onCreate, unless it is restored
 * from the saved-state bytes that onSaveInstanceState writes under the same "dictionary" key.
 */
package app.leaderboard;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welriria.apis.MapScrollViewController;
import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.DataString;
import app.codec.JsonObject;
import app.sync.ConfigLoader;

import java.util.ArrayList;

public class LogSummaryFragment extends SectionedTableFragment {
	/**
	 * Order here is the row order, and the trailing null is what ends the scan in onCreate, so any
	 * new key must go before it.
	 */
	public static final String detailKeys[] = {"hasPath", "hf_slope", "he_difficulty", "ha_elevation", "hb_verticalRise", "hc_miles", "hd_minutes", "hz_description", null};

	public boolean useMetric;
	public JsonObject logEntry;
	/**
	 * Holds the keys from detailKeys whose value is present, in that order; every row position
	 * indexes into it directly.
	 */
	public ArrayList<String> visibleKeys = new ArrayList<>(6);
	public class DetailRowHolder extends DetailRow {
		public DetailRowHolder() {
			super();
		}

		@Override public void bind(IndexPath indexPath) {
			final String key = visibleKeys.get(indexPath.row);
			if (key.equals("hasPath")) {
				label.setText("Map");
				detail.setText(null);
			} else if (key.equals("ha_elevation")) {
				label.setText("Elevation");
				detail.setText(ConfigLoader.formatLength(logEntry.getFloatValue(key), useMetric));
			} else if (key.equals("hb_verticalRise")) {
				label.setText("Rise/Fall");
				detail.setText(ConfigLoader.formatLength(logEntry.getFloatValue(key), useMetric));
			} else if (key.equals("hc_miles")) {
				label.setText("Distance");
				detail.setText(ConfigLoader.formatMiles(logEntry.getString(key), useMetric));
			} else if (key.equals("hd_minutes")) {
				label.setText("Duration");
				final String minutesText = logEntry.getString(key);
				float[] range;
				float low;
				String durationText;
				// Minutes (or a min-max range) shown in the largest fitting unit
				if (minutesText != null && (range = ConfigLoader.parseNumbers(minutesText)).length > 0 && (low = range[0]) > 0.0f) {
					// A missing second number leaves high at 0, which selects the single-value
					// format below.
					float high;
					if (range.length > 1)
						high = range[1];
					else
						high = 0.0f;
					String unit;
					// Only a low bound above 1440 switches to days, so exactly 1440 shows as 24
					// hours. The high bound is scaled by the same divisor, e.g. "90-120" gives
					// "1.5-2.0 hours" and "45" gives "45 minutes".
					if (low > 1440.0f) {
						low /= 1440.0f;
						high /= 1440.0f;
						unit = "days";
					} else if (low >= 60.0f) {
						low /= 60.0f;
						high /= 60.0f;
						unit = "hours";
					} else
						unit = "minutes";
					durationText = high > 0.0f ? String.format("%.2g-%.2g %s", low, high, unit)
							: String.format("%.2g %s", low, unit);
				} else
					durationText = "";
				detail.setText(durationText);
			}
			// Only the map row is enabled, which is why tappedAt does not look at the row.
			final boolean enabled = key.equals("hasPath");
			itemView.setEnabled(enabled);
		}
	}

	public class DifficultyRowHolder extends SubtitleRow{
		public DifficultyRowHolder() {
			super();
		}

		@Override public void bind(IndexPath indexPath) {
			final String key = visibleKeys.get(indexPath.row);
			if (key.equals("hf_slope"))
				label.setText("Gradient");
			else
				label.setText("Difficulty");
			detail.setText(logEntry.getString(key));
		}
	}

	public class DescriptionRowHolder extends WebTextRow {
		public DescriptionRowHolder() {
			super();
		}

		@Override public void bind (IndexPath indexPath) {
			final String key = visibleKeys.get(indexPath.row);
			loadHtml(logEntry.getString(key));
		}
	}

/**
 * Each row is its own view type, so holderForType can recover the row's key from the type alone.
 */
@Override public int viewTypeAt(IndexPath indexPath) {return indexPath.row;}
@Override public int numberOfSections() {return 1;}

@Override @NonNull public RowHolder holderForType(int viewType) {
	final String key = visibleKeys.get(viewType);
	if (key.equals("hz_description"))
		return new DescriptionRowHolder();
	if (key.equals("hf_slope") || key.equals("he_difficulty"))
		return new DifficultyRowHolder();
	else
		return new DetailRowHolder();
}

@Override public int numberOfRowsInSection(int section) {return visibleKeys.size();}

@Override public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	if (savedInstanceState != null) {
		final byte[] dictData = savedInstanceState.getByteArray("dictionary");
		logEntry = (JsonObject) ConfigLoader.deserialize(dictData);
	}
	for (int index = 0; detailKeys[index] != null; index += 1) {
		final ConfigValue configValue = logEntry.objectForKey(detailKeys[index]);
		// Strings count only when non-empty; any other present value, even a zero number, gets a
		// row.
		if (configValue != null && (!(configValue instanceof DataString) || configValue.toString().length() > 0))
			visibleKeys.add(detailKeys[index]);
	}
}

@Override public void onSaveInstanceState(Bundle savedInstanceState) {
	final byte[] dictData = ConfigLoader.serialize(logEntry);
	savedInstanceState.putByteArray("dictionary", dictData);
	super.onSaveInstanceState(savedInstanceState);
}

@Override public void onStart() {
	super.onStart();
	TappedApp.logAnalyticsEvents("Tracks", "View detail", null);
}

@Override public void tappedAt(IndexPath indexPath) {
	final Fragment mapController = MapScrollViewController.newInstance(logEntry, 1);
	// Puts the page title into the arguments bundle that the map fragment was created with.
	mapController.getArguments().putString("pageTitle",logEntry.getString("name"));
	hostActivity.showFragment(mapController);
}
}
