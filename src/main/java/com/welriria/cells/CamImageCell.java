/*
 * Shows one camera's image, following that camera in CamManager's list by its configured camName.
 * The constructor registers for camera-list and single-camera broadcasts, then calls update(null).
 * A list change re-resolves the index and title. A single-camera broadcast redraws only when it
 * names this cell's camera. The configured icon stands in while no bitmap exists.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.JsonArray;
import app.codec.JsonObject;
import app.sync.CamManager;
import app.ui.BaseCell;

public class CamImageCell extends BaseCell {

	private String camName;
	public int camIndex;
	public int iconID;
	public TextView titleView;
	
	public CamImageCell(Context context) {
		super(context, null, 0);
	}

	/**
	 * Any exception or OutOfMemoryError while fetching or drawing is caught and ignored, so a
	 * failed load never reaches the caller.
	 */
	private void showImage() {
		try {
			Bitmap bmp = CamManager.getInstance().getCamImage(camIndex);
			if (bmp != null) {
				imageView.setColorFilter(null);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setImageBitmap(bmp);
			} else if (iconID > 0) {
				if ( ! dictionary.getBoolean("keepIconColor")) {
					imageView.setColorFilter(tintColor);
				}
				imageView.setScaleType(ScaleType.CENTER_INSIDE);
				imageView.setImageDrawable(TappedApp.appContext.getDrawable(iconID));
			}
		} catch (Exception e1) {
		} catch (OutOfMemoryError e2) {
		}
	}

	public CamImageCell(Context context, JsonObject config) {
		super(context, R.layout.cell_camimage, config);
		findViewById(R.id.cellBackground).setBackground(button.getBackground());
		displaysImage = true;
		button.setBackgroundDrawable(new ColorDrawable(0));

		filter.addAction(CamManager.CAMS_UPDATED_ACTION);
		filter.addAction(CamManager.CAM_UPDATED_ACTION);
		filter.addAction(".networkOn");

		iconID = TappedApp.getDrawableId(config.getString("image"));
		camName = config.getString("camName");
		
		TappedApp.localBroadcastManager.registerReceiver(receiver, filter);

		if (standardFace != null) {
			title.setTypeface(standardFace);
		}
		update(null);
	}

	@Override
	public void resume() {
		update(null);
	}

	@Override
	public void unregister() {
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void update(Intent intent) {
		if ((intent == null) || CamManager.CAMS_UPDATED_ACTION.equals(intent.getAction())) {
			// The stored camIndex is the fallback. If a camera named camName is found, its
			// position replaces it and is saved back into the config. For example, camName at
			// position 2 sets camIndex 2.
			camIndex = dictionary.getInt("camIndex");
			JsonArray camList = CamManager.getInstance().camList;
			final int numCams = camList.size();
			for (int i = 0; i < numCams; i++) {
				JsonObject camInfo = (JsonObject) camList.get(i);
				if (camInfo.getString("name").equals(camName)) {
					camIndex = i;
					dictionary.put("camIndex", i);
					break;
				}
			}
			// An index past the end of the list, say a stored 5 with only 3 cameras, leaves the
			// title and image as they were.
			if (camIndex < CamManager.getInstance().camList.size()) {
				JsonObject cam = (JsonObject) CamManager.getInstance().camList.get(camIndex);
				// The title comes from the configured shortName, then the camera's shortName, then
				// its name. The choice is saved as shortName, so later updates keep it.
				String name = dictionary.getString("shortName");
				if (name == null) {
					name = cam.getString("shortName");
				}
				if (name == null) {
					name = cam.getString("name");
				}
				dictionary.put("shortName", name);
				setTitle();
				showImage();
			}
		} else {
			// Single-camera broadcasts carry the camera position in noteIndex, with -1 as the
			// default when the extra is absent.
			int i = intent.getIntExtra("noteIndex", -1);
			if (i == camIndex) {
				showImage();
			}
		}
	}

}
