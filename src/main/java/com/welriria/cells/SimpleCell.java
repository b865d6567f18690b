/*
 * Shows a plain cell holding only a title and an image, both set once from the config in the
 * constructor.
 */
package com.welriria.cells;

import android.content.Context;

import com.welriria.POWDERHORN.R;

import app.codec.JsonObject;
import app.ui.BaseCell;

public class SimpleCell extends BaseCell {

	public SimpleCell(Context context) {
		super(context, null, 0);
	}

	public SimpleCell(Context context, JsonObject config) {
		super(context, R.layout.cell_simple, config);
		setTitle();
		setImage();
	}

}
