package com.welriria.apis;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Reads what a screen shows, as the tests of its pages check it. */
final class Screens {
    private Screens() {
    }

    /** The texts of the visible views under view, one a line. */
    static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView)
                b.append(((TextView) view).getText()).append('\n');
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }
}
