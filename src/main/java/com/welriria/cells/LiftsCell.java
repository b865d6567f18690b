/*
 * Shows the status of one lift, matched by the config's liftID, next to the overall open-lift
 * count. The constructor binds and styles the views, registers for lift updates and fills them
 * once. Each update rescans LiftStatus's lift list and hides the lift's own views when nothing
 * matches. Unless statusOnly is set, it also writes the open count and colours the status image by
 * status code.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.DataNumber;
import app.codec.JsonObject;
import app.sync.LiftStatus;
import app.ui.BaseCell;

// ConfigKey:liftID → the ID of the lift to be tracked (NOT a count!);
// ConfigKey:statusOnly → track status but not count of open lifts;
// ConfigKey:liftName → a name to display
public class LiftsCell extends BaseCell {

	/**
	 * This is the config key for a display name that overrides the name from the lift data.
	 */
	public static final String kHomeCellLiftName = "liftName";

	private ImageView statusImage;
	public TextView liftCount;
	public TextView countCaption;
	public TextView liftName;
	public TextView liftStatus;
	
	public LiftsCell(Context context) {
		super(context, null, 0);
	}

	public LiftsCell(Context context, JsonObject config) {
		super(context, R.layout.cell_lifts, config);
		filter.addAction(LiftStatus.liftsUpdatedAction);

		liftCount = findViewById(R.id.liftCount);
		countCaption = findViewById(R.id.countCaption);
		liftName = findViewById(R.id.liftName);
		liftStatus = findViewById(R.id.liftStatus);
		statusImage = (ImageView) findViewById(R.id.statusImage);
		// The generic icon shows until update colours it by status.
		statusImage.setImageResource(R.drawable.generic);

		setTitle();
		if (standardFace != null) {
			liftCount.setTypeface(standardFace);
			countCaption.setTypeface(standardFace);
			liftName.setTypeface(standardFace);
			liftStatus.setTypeface(standardFace);
		}
		countCaption.setTextColor(valueColor);
		liftCount.setTextColor(valueColor);
		liftStatus.setTextColor(valueColor);
		
		setImage();
		
		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
		update(null);
	}

	@Override
	public void resume() {
		LiftStatus.getInstance().refresh(false);
	}

	@Override
	public void unregister() {
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void update(Intent intent) {
		LiftStatus liftStatus = LiftStatus.getInstance();
		JsonObject lift = null;
		String liftID = dictionary.getString("liftID");
		
		for (JsonObject current: liftStatus.lifts) {
			// The first lift whose liftID equals the configured one wins, and a missing configured
			// liftID never matches.
			if (current.getString("liftID").equals(liftID)) {
				lift = current;
				break;
			}
		}

		// Without a match the status is "Unknown" with code 4, which also indexes statusColors.
		// The name, status and image views are hidden then, and shown again once the lift matches.
		String status = "Unknown";
		int statusCode = 4;
		if (lift != null) {
			// The numeric status picks both the name from liftStatusNames and the colour from
			// statusColors, so it must be a valid index into both arrays.
			statusCode = (int) ((DataNumber) lift.entries.get("status")).value;
			status = LiftStatus.liftStatusNames[statusCode];
			this.liftName.setVisibility(View.VISIBLE);
			this.liftStatus.setVisibility(View.VISIBLE);
			this.statusImage.setVisibility(View.VISIBLE);
		} else {
			this.liftName.setVisibility(View.GONE);
			this.liftStatus.setVisibility(View.GONE);
			this.statusImage.setVisibility(View.GONE);
		}

		// In status-only mode the count view shows a white "Status:" and the caption holds the
		// status name, such as "Unknown" when no lift matched.
		if (dictionary.getBoolean("statusOnly")) {
			liftCount.setTextColor(Color.WHITE);
			liftCount.setText("Status:");
			countCaption.setText(status);
			statusImage.setImageDrawable(null);
		} else {
			// The configured liftName wins, and the lift's own name is used only when none is set
			// and a lift matched.
			String name = dictionary.getString("liftName");
			if (name == null && lift != null) {
				name = lift.getString("name");
			}
			liftName.setText(name);
			DataNumber openCount = LiftStatus.openLiftCount;
			// The first number is openLiftCount and the second liftTotal, e.g. 8 open of 12 give
			// "8/12".
			if (openCount != null) {
				liftCount.setText(String.format("%d/%d", (int) openCount.value,
						LiftStatus.getInstance().liftTotal));
				countCaption.setText("Open");
			} else {
				// Until the open count is known, the count, caption and status text are blank.
				liftCount.setText(null);
				this.liftStatus.setText(null);
				countCaption.setText(null);
			}
			statusImage.setColorFilter(LiftStatus.statusColors[statusCode]);
		}
	}

}
