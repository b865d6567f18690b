package com.welriria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of controls over the map that fades in and out with the bars. */
public class FadingPanel extends LinearLayout {
    public FadingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisible(boolean visible) {
        animate().cancel();
        if (visible) {
            setVisibility(View.VISIBLE);
            animate().alpha(1f).setDuration(300);
        } else {
            animate().alpha(0f).setDuration(300).withEndAction(() -> setVisibility(View.GONE));
        }
    }
}
