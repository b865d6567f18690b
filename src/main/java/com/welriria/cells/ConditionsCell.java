/*
 * Shows up to five label/value rows of conditions, one per entry in the config's "keys" array. The
 * constructor binds the row views, hides rows beyond the key count, registers for weather and
 * settings broadcasts and fills the rows once. Later broadcasts rerun update, and resume asks
 * WeatherManager to refresh. Each key's "type" picks how its value is formatted, and its "key"
 * picks both the data field and the label.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.DataNumber;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.leaderboard.AppFragments;
import app.sync.ConfigLoader;
import app.sync.WeatherManager;
import app.ui.BaseCell;

public class ConditionsCell extends BaseCell {

	public ConditionsCell(Context context) {
		super(context, null, 0);
	}

	/**
	 * Both arrays are fixed at five to match the five label/value pairs in the layout, and update
	 * fills them in key order.
	 */
	public TextView[] labels = new TextView[5];
	public TextView[] values = new TextView[5];

	public ConditionsCell(Context context, JsonObject config) {
		super(context, R.layout.cell_conditions, config);

		filter.addAction(AppFragments.SETTINGS_CHANGED_ACTION);
		filter.addAction(WeatherManager.WEATHER_UPDATED_ACTION);
		labels[0] = findViewById(R.id.leftLabel);
		values[0] = findViewById(R.id.rightLabel);
		labels[1] = findViewById(R.id.leftLabel1);
		values[1] = findViewById(R.id.rightLabel1);
		labels[2] = findViewById(R.id.leftLabel2);
		values[2] = findViewById(R.id.rightLabel2);
		labels[3] = findViewById(R.id.leftLabel3);
		values[3] = findViewById(R.id.rightLabel3);
		labels[4] = findViewById(R.id.leftLabel4);
		values[4] = findViewById(R.id.rightLabel4);

		// A config with 3 keys keeps rows 0–2 styled and sets rows 3 and 4 to GONE.
		JsonArray configKeys = (JsonArray) dictionary.entries.get("keys");
		for (int i = 0; i < 5; i++) {
			if (i < configKeys.size()) {
				if (standardFace != null) {
					labels[i].setTypeface(standardFace);
					values[i].setTypeface(standardFace);
				}
				values[i].setTextColor(valueColor);
			} else {
				labels[i].setVisibility(View.GONE);
				values[i].setVisibility(View.GONE);
			}
		}
		setTitle();
		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
		update(null);
	}

	@Override
	public void resume() {
		WeatherManager.getInstance().refresh(false);
	}

	@Override
	public void unregister() {
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void update(Intent intent) {
		int counter = 0;
		for (JsonObject key : (JsonArray) dictionary.entries.get("keys")) {
			// Get the WeatherData value. ConfigKey:key → field name;
			// ConfigKey:type → field type
			String fieldName = null;
			WeatherManager wm = WeatherManager.getInstance();
			String s;
			String fieldType = key.getString("key");
			// Keys without a "key" name skip formatting and show the configured "value" text as
			// is, and so do types outside 0–7.
			if ((fieldType != null) && (fieldType.length() > 0)) {
				int type = ((DataNumber) key.entries.get("type")).intValue();
				if (type == 0) {
					fieldName = wm.formatTemperature(fieldType);
				} else if (type == 1) {
					fieldName = wm.formatScaled(fieldType, 1.0f);
				} else if (type == 2) {
					fieldName = wm.formatUnit(fieldType);
				} else if (type == 3) {
					fieldName = wm.formatEmpty("");
				} else if (type == 4) {
					fieldName = wm.formatStatus(wm.data.getString("trailsopen"), "");
				} else if (type == 5) {
					fieldName = wm.formatStatus(wm.data.getString("groomed"), "");
				} else if (type == 7) {
					s = wm.data.getString("liftsOnHold");
					fieldName = null;
					// When the data has no liftsOnHold field, the value stays null and the row
					// shows no value.
					if (s != null) {
						fieldName = String.format("%s%s", ConfigLoader.formatCount(s), "");
					}
				} else if (type == 6) {
					// Type 6 reads the raw field, except wheelChains. That field needs at least
					// two entries and shows the first letter of each vehicleStatus, upper-cased by
					// %C, so "open" becomes "O".
					if (fieldType.equals("wheelChains")) {
						JsonArray chains = (JsonArray) wm.data.entries.get("wheelChains");
						if ((chains != null) && (chains.size() > 1)) {
							String chain1 = ((JsonObject) chains.get(0)).getString("vehicleStatus");
							String chain2 = ((JsonObject) chains.get(1)).getString("vehicleStatus");
							fieldName = String.format("2WD: %C; 4WD: %C", chain1.charAt(0), chain2.charAt(0));
						}
					} else {
						fieldName = wm.data.getString(fieldType);
					}
				} else {
					fieldName = key.getString("value");
				}
			} else {
				fieldName = key.getString("value");
			}

			// Get the label string
			fieldType = key.getString("key");
			String localized = null;
			if ((fieldType != null) && (fieldType.length() > 0)) {
				// The label key is the field key plus a unit suffix, so "temp" looks up
				// "temp_cell_s" in metric and "temp_cell" otherwise.
				StringBuilder sb = new StringBuilder(fieldType);
				sb.append(ConfigLoader.metricUnits ? "_cell_s" : "_cell");
				localized = TappedApp.getLocalizedString(sb.toString());
			}

			// Assign label, field
			labels[counter].setText(localized);
			values[counter].setText(fieldName);

			counter++;
		}
	}

}
