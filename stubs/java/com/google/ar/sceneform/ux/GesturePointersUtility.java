/* Stand-in for Sceneform's GesturePointersUtility (Sceneform, a renderer, is not served): screen units for gestures. */
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;

public class GesturePointersUtility {
    private final DisplayMetrics displayMetrics;

    public GesturePointersUtility(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public float pixelsToInches(float pixels) {
        return pixels / displayMetrics.xdpi;
    }
}
