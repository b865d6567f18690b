/*
 * Shows lift status as a sectioned table read from the LiftStatus singleton: each lift group is a
 * section and its "lifts" array supplies the rows, filled by LiftRowBinder. Tapping a row opens
 * LiftDetailDialog, which shows one row for each key in LiftStatus.keys. The receiver, registered
 * in onResume and unregistered in onPause, reloads the table and rebuilds the title on
 * liftsUpdatedAction. Resume asks for a non-forced refresh and the menu for a forced one; both
 * show a spinner only when refresh returns true.
 */
package com.welriria.apis;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.DataNumber;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.leaderboard.SectionedTableFragment;
import app.sync.ConfigLoader;
import app.sync.LiftStatus;

import java.util.Date;

@SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
public class LiftsViewController extends SectionedTableFragment
{
	public static final String LOG_TAG = "LiftsView";

	private IntentFilter filter;
	private String baseTitle;

	// Indexed by the numeric field value: a restaurant of 3 shows "Bottom & Top", a skipatrol of 1
	// shows "Yes".
	private static final String[] serviceLabels = new String[] {"No", "Bottom", "Top", "Bottom & Top"};
	private static final String[] patrolLabels = new String[] {"No", "Yes"};

	// The info argument is not used.
	public static LiftsViewController newInstance(JsonObject info) {
		return new LiftsViewController();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filter = new IntentFilter();
		filter.addAction(LiftStatus.liftsUpdatedAction);
		// The original page title is read once here, so buildTitle can keep adding a date to the
		// same base.
		baseTitle = args.getString("pageTitle");
		configureFromDictionary(LiftStatus.getInstance().liftData);
	}

	@Override
	public void onStart() {
		super.onStart();

		TappedApp.logAnalyticsEvents("Lifts", null, null);
	}

	public static class LiftDetailDialog extends AlertDialog {
		public LiftDetailDialog(Context context, final JsonObject info)
		{
			// Constructing this object builds and shows a separate builder-made dialog below, so
			// callers only need the constructor, as tappedAt does.
			super(context, 0);

			final LiftDetailAdapter detailAdapter = new LiftDetailAdapter(context, info);

			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
			builder.setTitle(info.getString("name"));
			DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			// Tapping any detail row just closes the dialog.
			builder.setAdapter(detailAdapter, cl);
			AlertDialog dlg = builder.create();
			dlg.setCancelable(true);
			// A transparent selector keeps rows from highlighting when touched.
			dlg.getListView().setSelector(R.drawable.transparent);
			dlg.setCanceledOnTouchOutside(true);
			// The context must be an Activity or this cast fails.
			dlg.setOwnerActivity((Activity)context);
			dlg.show();
			Window win = dlg.getWindow();
			// The window exists only after show, so the background is cleared afterwards.
			win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			TappedApp.logAnalyticsEvents("Lift Detail", info.getString("name"), null);
		}

		public static class LiftDetailAdapter extends BaseAdapter
		{
			public final JsonObject dictionary;
			public final LayoutInflater inflater;

			@Override
			public int getCount() {
				// The row count comes from the shared key list, so every lift shows the same set
				// of rows whatever its own entries are.
				return LiftStatus.getInstance().keys.count();
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}

			public LiftDetailAdapter(Context context, JsonObject info) {
				dictionary = info;
				this.inflater = LayoutInflater.from(context);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// The key at this position decides which label and value the row shows.
				String item = LiftStatus.getInstance().keys.items.get(position).toString();
				LiftDetailViewHolder vh;
				if (convertView == null) {
					View row = inflater.inflate(R.layout.listrow_lift_detail, parent, false);
					convertView = row;
					vh = new LiftDetailViewHolder(row);
					convertView.setTag(vh);
				} else
					vh = (LiftDetailViewHolder) convertView.getTag();

				// A key matching none of these branches leaves the row text as the inflated or
				// recycled view already had it.
				if (item.equals("status")) {
					vh.label.setText("Status");
					// The numeric status indexes into the status names.
					vh.detail.setText(LiftStatus.liftStatusNames[(int) ((DataNumber) dictionary.map.get("status")).longValue]);
				} else if (item.equals("times")) {
					vh.label.setText("Hours");
					vh.detail.setText(dictionary.getString("liftHours") != null ? dictionary.getString("liftHours") : dictionary.getString("times"));
				} else if (item.equals("duration")) {
					vh.label.setText("Travel Time");
					float f = (float) ((DataNumber) dictionary.map.get("duration")).doubleValue;
					// %.2g keeps two significant digits: 7.5 shows "7.5 Minutes" and 12.3 shows
					// "12 Minutes".
					vh.detail.setText(String.format("%.2g Minutes", f));
				} else if (item.equals("rise")) {
					vh.label.setText("Vertical Rise");
					float f = (float) ((DataNumber) dictionary.map.get("rise")).doubleValue;
					vh.detail.setText(ConfigLoader.formatLength(f, LiftStatus.getInstance().siUnits));
				} else if (item.equals("length")) {
					vh.label.setText("Length");
					float f = (float) ((DataNumber) dictionary.map.get("length")).doubleValue;
					vh.detail.setText(ConfigLoader.formatLength(f, LiftStatus.getInstance().siUnits));
				} else if (item.equals("type")) {
					vh.label.setText("Type");
					String stg = dictionary.getString("type");
					// A string resource named after the type is used when one exists; otherwise
					// the raw type text is shown.
					int id = TappedApp.appContext.getResources().getIdentifier(stg, "string", TappedApp.packageName);
					vh.detail.setText((id == 0) ? stg : TappedApp.appContext.getString(id));
				} else if (item.equals("capacity")) {
					vh.label.setText("Capacity");
					vh.detail.setText(dictionary.getString("capacity") + " Passengers");
				} else if (item.equals("restaurant")) {
					vh.label.setText("Food");
					vh.detail.setText(serviceLabels[(int) ((DataNumber) dictionary.map.get("restaurant")).longValue]);
				} else if (item.equals("skipatrol")) {
					vh.label.setText("Ski Patrol");
					vh.detail.setText(patrolLabels[(int) ((DataNumber) dictionary.map.get("skipatrol")).longValue]);
				} else if (item.equals("restroom")) {
					vh.label.setText("Restrooms");
					vh.detail.setText(serviceLabels[(int) ((DataNumber) dictionary.map.get("restroom")).longValue]);
				}
				return convertView;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			public static class LiftDetailViewHolder {
				LiftDetailViewHolder(View v) {
					label = (TextView) v.findViewById(R.id.textLabel);
					detail = (TextView) v.findViewById(R.id.textDetail);
				}
				public TextView label;
				public TextView detail;
			}
		}
	}

	// Fills one table row from the lift at its index path: an icon tinted by status, the name, and
	// a subtitle of difficulty or status, hours and message.
	public class LiftRowBinder extends SubtitleRow
	{
		public LiftRowBinder() {
			super();
		}

		@Override
		public void bind(IndexPath index)
		{
			final JsonObject obj = dictionaryForSectionRow(index);
			DataNumber nx = (DataNumber)obj.map.get("liftImage");
			// The status is used both as an index into statusColors and into liftStatusNames.
			int status = (int)((DataNumber)obj.map.get("status")).longValue;
			if (nx != null) {
				// liftImage holds a drawable resource id, tinted by the status color.
				cellImage.setImageResource((int) nx.longValue);
				cellImage.setColorFilter(LiftStatus.statusColors[status]);
			} else {
				cellImage.setImageBitmap(null);
			}

			label.setText(obj.getString("name"));

			StringBuilder subval = new StringBuilder();
			// A difficulty, when present, replaces the status name at the start of the subtitle.
			if (obj.map.get("difficulty") != null) {
				subval.append(obj.getString("difficulty"));
			} else
				subval.append(LiftStatus.liftStatusNames[status]);
			String statusValue = obj.map.get("liftHours") != null? obj.getString("liftHours"): obj.getString("times");
			if (statusValue != null) {
				// For status 1 the hours follow directly, as "<status> 9-4"; other statuses get
				// "<status> (Hours 9-4)", and empty hours are left out for those.
				if (status == 1) {
					subval.append(String.format(" %s", statusValue));
				} else if (statusValue.length() > 0) {
					subval.append(String.format(" (Hours %s)", statusValue));
				}
			}
			if (obj.map.get("liftMessage") != null) {
				String mesage = obj.getString("liftMessage");
				if (mesage.length() > 0)
					subval.append(String.format(". %s", mesage));
			}
			// Rows without coordinates are disabled.
			if (obj.map.get("coordinates") != null)
				itemView.setEnabled(true);
			else
				itemView.setEnabled(false);
			detail.setText(subval);
		}
	}

	@Override
	public void tappedAt(SectionedTableFragment.IndexPath index) 
	{
		// The dialog shows itself from its constructor.
		new LiftDetailDialog(hostActivity, dictionaryForSectionRow(index));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared so only the refresh item from this fragment remains.
		menu.clear();
		inflater.inflate(R.menu.generalrefresh_main, menu);
		hostActivity.tintMenuIcons(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_generalrefresh) {
			LiftStatus ls = LiftStatus.getInstance();
			// A forced refresh; the spinner is shown only when refresh returns true.
			if (ls.refresh(true))
				TappedApp.showSpinner("");
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on resume and unregistered on pause, so updates are only handled while
		// visible.
		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
		LiftStatus ls = LiftStatus.getInstance();
		if (ls.refresh(false))
			TappedApp.showSpinner("");
		buildTitle();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passes null to the spinner, the counterpart to the showSpinner("") calls, when leaving.
		TappedApp.showSpinner(null);
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (LiftStatus.liftsUpdatedAction.equals(action)) {
				dataUpdated();
			}
		}
	};

	public void buildTitle() {
		// Set the title
		String title = LiftStatus.currentTitle;
		if (title == null) {
			Date cd = LiftStatus.getInstance().lastUpdatedDate;
			if (cd != null)
				title = ConfigLoader.titleWithDate(cd, baseTitle);
			else
				title = baseTitle;
		}

		// The built title is written back under pageTitle, while baseTitle keeps the undated value
		// read in onCreate.
		args.putString("pageTitle", title);
		hostActivity.updateTitleFromFragment();
	}

	@Override
	public void dataUpdated() {
		super.dataUpdated();
		buildTitle();
	}

	@Override
	public int numberOfSections() {
		LiftStatus ls = LiftStatus.getInstance();
		return ls.liftGroups.count();
	}

	@Override
	public int numberOfRowsInSection(int section) {
		LiftStatus ls = LiftStatus.getInstance();
		// The section index selects a lift group, whose "lifts" array gives the row count.
		JsonObject dict = (JsonObject)ls.liftGroups.items.get(section);
		JsonArray subdict = (JsonArray) dict.map.get("lifts");
		return subdict.count();
	}

	@Override
	public String titleForHeaderInSection(int section) {
		LiftStatus ls = LiftStatus.getInstance();
		JsonObject dict = (JsonObject)ls.liftGroups.items.get(section);
		return dict.getString("groupName");
	}

	// Resolves a row to its lift object by section, then row, through the same group structure the
	// counts use.
	public JsonObject dictionaryForSectionRow(IndexPath index) {
		LiftStatus ls = LiftStatus.getInstance();
		JsonObject dict = (JsonObject)ls.liftGroups.objectAt(index.section);
		JsonArray subdict = (JsonArray) dict.map.get("lifts");
		JsonObject itemdict = (JsonObject)subdict.objectAt(index.row);
		return itemdict;
	}

	@Override
	public RowHolder holderForType(int type) {
		// Every row uses the same binder whatever the type.
		return new LiftRowBinder();
	}
}
