/*
 * Shows a title-and-image cell with an optional subtitle from detailText and an optional
 * right-hand image from extraImage. Each extra view is hidden when its config entry gives nothing
 * to show.
 */
package com.welriria.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.JsonObject;
import app.ui.BaseCell;

public class SimpleCellDetail extends BaseCell {

	public SimpleCellDetail(Context context) {
		super(context, null, 0);
	}

	public SimpleCellDetail(Context context, JsonObject config) {
		super(context, R.layout.cell_simple_detail, config);
		ImageView rightImage = (ImageView) findViewById(R.id.cellRightImage);
		TextView subTitle = (TextView) findViewById(R.id.subtitle);
		setTitle();
		
		String detailText = config.getString("detailText");
		if (detailText != null) {
			subTitle.setVisibility(View.VISIBLE);
			subTitle.setText(config.getString("detailText"));
		} else {
			subTitle.setVisibility(View.GONE);
		}
		
		setImage();
		int resID = TappedApp.getDrawableId(config.getString("extraImage"));
		// A resource id of 0 means no drawable was resolved for extraImage, so the right image is
		// hidden.
		if (resID != 0) {
			rightImage.setVisibility(View.VISIBLE);
			rightImage.setImageDrawable(TappedApp.appContext.getDrawable(resID));
		} else {
			rightImage.setVisibility(View.GONE);
		}
	}

}
