package com.welriria.cells;

import android.content.Context;

import app.codec.JsonObject;
import app.ui.BaseCell;

/**
 * An empty gap between home tiles, as high as the spacing HomeViewController gives it.
 */
public class SpacerCell extends BaseCell {
    public int spacing;

    public SpacerCell(Context context) {
        super(context, null, 0);
    }

    public SpacerCell(Context context, JsonObject config) {
        super(context, null, 0);
        dictionary = config;
    }

    public void setSpacing(int size) {
        spacing = size;
        requestLayout();
    }
}
