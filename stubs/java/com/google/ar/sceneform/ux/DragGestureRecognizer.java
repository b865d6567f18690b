/* Stand-in for Sceneform's DragGestureRecognizer (Sceneform, a renderer, is not served): a drag for each pointer put down. */
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

public class DragGestureRecognizer extends BaseGestureRecognizer<DragGesture> {
    public DragGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        super(gesturePointersUtility);
    }

    @Override
    protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            gestures.add(new DragGesture(gesturePointersUtility, hitTestResult, motionEvent));
    }
}
