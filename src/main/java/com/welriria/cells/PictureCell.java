/*
 * Shows a picture cell whose image either fits inside or crops to fill according to imageModeFit.
 * Its title is drawn either as a text overlay or through the base title.
 */
package com.welriria.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.JsonObject;
import app.ui.BaseCell;

public class PictureCell extends BaseCell {

	public TextView overlayTitle;

	public PictureCell(Context context) {
		super(context, null, 0);
	}

	@Override
	public TextView setTitle() {
		
		// If we use an overlay title
		if (dictionary.entries.get("overlayTitle") != null) {
			overlayTitle.setVisibility(View.VISIBLE);
			String t = dictionary.getString("shortName");
			if (t != null) {
				overlayTitle.setText(t);
			} else {
				JsonObject f = hostActivity.findMatchingController(dictionary);
				t = (f != null) ? f.getString("fragmentTitle") : null;
				overlayTitle.setText(t);
			}
			return null;
		} else {
			overlayTitle.setVisibility(View.GONE);
			return super.setTitle();
		}
	}

	public PictureCell(Context context, JsonObject config) {
		super(context, R.layout.cell_picture, config);
		overlayTitle = findViewById(R.id.overlayTitle);
		displaysImage = true;
		if (TappedApp.userSession.getTypeface() != null) {
			overlayTitle.setTypeface(TappedApp.userSession.getTypeface());
		}
		// When imageModeFit is true the whole image stays inside the cell; when false it is
		// cropped to fill.
		imageView.setScaleType(config.getBoolean("imageModeFit") ?
				ScaleType.CENTER_INSIDE : ScaleType.CENTER_CROP);
		button.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setTitle();
		setImage();
	}

}
