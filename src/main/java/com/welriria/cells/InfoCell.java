/*
 * Renders an info cell in one of three modes chosen by the config's textID: a plain title, an
 * event count, or today/season tracking totals. The constructor adds only the broadcast actions
 * its mode needs. Both update and resume act on the events and tracking modes alone, so the plain
 * mode never changes after construction.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.DateValue;
import app.codec.DataNumber;
import app.codec.JsonObject;
import app.leaderboard.AppFragments;
import app.sync.ConfigLoader;
import app.sync.EventManager;
import app.sync.LocationTracker;
import app.sync.TrackLogManager;
import app.ui.BaseCell;

public class InfoCell extends BaseCell {

	private int textId;
	public String imageKey;
	public TextView leftLabel;
	public TextView rightLabel;
	
	/**
	 * These are the textID values; any other value gets only an image, with no title or content.
	 */
	public static final int TEXTID_PLAIN = 0;
	public static final int TEXTID_EVENTS = 1;
	public static final int TEXTID_TRACKING = 2;
	
	
	public InfoCell(Context context) {
		super(context, null, 0);
	}

	public InfoCell(Context context, JsonObject config) {
		super(context, R.layout.cell_info, config);

		leftLabel = findViewById(R.id.leftLabel);
		rightLabel = findViewById(R.id.rightLabel);
		// The centre label replaces the inherited title view.
		title = findViewById(R.id.centerLabel);
		if (standardFace != null) {
			leftLabel.setTypeface(standardFace);
			rightLabel.setTypeface(standardFace);
		}

		// textID is read as a number without a null check, so every config for this cell must
		// supply it.
		textId = ((DataNumber) config.entries.get("textID")).intValue();

		if (textId == TEXTID_EVENTS) {
			filter.addAction(EventManager.ACTION_EVENTS_UPDATED);
			setEventContent();
		} else {
			if (textId == TEXTID_PLAIN) {
				setTitle();
			} else if (textId == TEXTID_TRACKING) {
				setTrackContent();
				filter.addAction(TrackLogManager.seasonLogsUpdatedAction);
				filter.addAction(LocationTracker.ACTION_LOGGING_CHANGED);
				filter.addAction(AppFragments.SETTINGS_CHANGED_ACTION);
			}

			setImage();
		}

		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	public void resume() {
		// Only events mode fetches on resume; tracking mode waits for its broadcasts.
		if (textId == TEXTID_EVENTS) {
			EventManager.getInstance().refresh(false);
		}
	}

	public void setEventContent() {
		int numEvents = EventManager.getInstance().events.size();
		// Zero events shows the placeholder "Upcoming Events…", 1 gives "1 Event Today" and 3
		// gives "3 Events Today".
		String s = numEvents == 0 ? "Upcoming Events…" :
			String.format(numEvents == 1 ? "%d Event Today" : "%d Events Today", numEvents);
		leftLabel.setText(s);
		setImage();
	}

	public void setTrackContent() {
		// Bit 0x4 of the tracker's modes turns the icon green. Otherwise the icon takes the tint,
		// or colour 0 when keepIconColor is set.
		if ((LocationTracker.getInstance().modes & 0x4) != 0) {
			imageView.setColorFilter(Color.GREEN);
		} else {
			imageView.setColorFilter(dictionary.getBoolean("keepIconColor") ? 0 : tintColor);
		}
		TrackLogManager manager = TrackLogManager.INSTANCE;
		JsonObject log = null;
		// Only the first season log is checked. It supplies today's figure when its logDate is
		// current; otherwise today's figure stays 0.
		int count = manager.getSeasonLogs().size();
		if (count > 0) {
			log = (JsonObject) manager.getSeasonLogs().get(0);
			// Only today's log counts for the "Today" figures
			if (!ConfigLoader.isCurrent(null, ((DateValue) log.entries.get("logDate")).date)) {
				log = null;
			}
		}
		// Metric users see distance, others see vertical drop. Distance is divided by 1000 before
		// formatting, e.g. 5400 becomes 5.4 km. Drop is passed unscaled, in meters.
		if (ConfigLoader.metricUnits) {
			float distanceToday = 0.0f;
			if (log != null) {
				distanceToday = log.getFloat("logDistance");
			}
			float distanceThisSeason = manager.seasonSummary.distance;
			String label1 = String.format("Today: %s", ConfigLoader.formatDistance(distanceToday / 1000.0f, true));
			String label2 = String.format("Season: %s", ConfigLoader.formatDistance(distanceThisSeason / 1000.0f, true));
			leftLabel.setText(label1);
			rightLabel.setText(label2);
		} else {
			float dropToday = 0.0f;
			if (log != null) {
				dropToday = log.getFloat("logDrop");
			}
			float dropThisSeason = manager.seasonSummary.drop;
			String label1 = String.format("Today: %s", ConfigLoader.formatLength(dropToday, true));
			String label2 = String.format("Season: %s", ConfigLoader.formatLength(dropThisSeason, true));
			leftLabel.setText(label1);
			rightLabel.setText(label2);
		}
	}

	@Override
	public void unregister() {
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void update(Intent intent) {
		// Plain-mode cells have nothing to redraw here.
		if (textId == TEXTID_EVENTS) {
			setEventContent();
		} else if (textId == TEXTID_TRACKING) {
			setTrackContent();
		}
	}

}
