package com.welriria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welriria.app.TappedApp;
import com.welriria.cells.SpacerCell;

import app.codec.JsonObject;

/**
 * Lays out the home screen's headers and tiles top to bottom. Tiles flow in rows: a tile takes
 * the fraction "width" of the row (1 when absent) and is "cellHeight" dp high, or "relHeight"
 * times its width, capped at "maxHeight" dp; the Home configuration's own keys give the
 * defaults. "itemSeparation" dp separates tiles and "insets" dp surrounds them. heightScale
 * stretches every tile so the tiles fill the screen.
 */
public class HomeView extends ViewGroup {
    public float heightScale = 1.0f;
    public float separation;
    public float insets;
    public float cellHeight = 100;
    public float relHeight;
    public float maxHeight;

    public HomeView(Context context) {
        super(context);
    }

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViews(JsonObject home) {
        separation = home.containsKey("itemSeparation") ? home.getFloat("itemSeparation") : 0;
        insets = home.containsKey("insets") ? home.getFloat("insets") : 0;
        cellHeight = home.containsKey("cellHeight") ? home.getFloat("cellHeight") : 100;
        relHeight = home.containsKey("relHeight") ? home.getFloat("relHeight") : 0;
        maxHeight = home.containsKey("maxHeight") ? home.getFloat("maxHeight") : 0;
        heightScale = 1.0f;
        requestLayout();
    }

    private float value(JsonObject info, String key, float dflt) {
        return (info != null && info.containsKey(key)) ? info.getFloat(key) : dflt;
    }

    /** Places the children, or only measures them when layout is false; returns the total height. */
    private int arrange(int width, boolean layout) {
        float density = TappedApp.density > 0 ? TappedApp.density : getResources().getDisplayMetrics().density;
        int inset = (int) (insets * density);
        int gap = (int) (separation * density);
        int inner = width - 2 * inset;
        int x = 0, y = inset, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            JsonObject info = (child.getTag() instanceof JsonObject) ? (JsonObject) child.getTag() : null;
            int w, h;
            if (child instanceof SpacerCell) {
                w = inner;
                h = ((SpacerCell) child).spacing;
            } else if (!(child instanceof app.ui.BaseCell)) {
                w = inner;
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                h = child.getMeasuredHeight();
            } else {
                float fraction = value(info, "width", 1.0f);
                w = (int) (fraction * (inner + gap)) - gap;
                float rel = value(info, "relHeight", relHeight);
                float height = rel > 0 ? rel * w : value(info, "cellHeight", cellHeight) * density;
                float max = value(info, "maxHeight", maxHeight) * density;
                if (max > 0 && height > max)
                    height = max;
                h = (int) (height * heightScale);
            }
            if (x > 0 && x + w > inner + 1) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(w, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.EXACTLY));
            if (layout)
                child.layout(inset + x, y, inset + x + w, y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
        return y + rowHeight + inset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, arrange(width, false));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        arrange(r - l, true);
    }
}
