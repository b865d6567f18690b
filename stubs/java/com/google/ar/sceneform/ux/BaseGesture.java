/*
 * Stand-in for Sceneform's BaseGesture (Sceneform, a renderer, is not served): one gesture, from
 * its start through its updates to its end, telling its listener of each.
 */
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

public abstract class BaseGesture<T extends BaseGesture<T>> {
    public interface OnGestureEventListener<T> {
        void onUpdated(T gesture);

        void onFinished(T gesture);
    }

    protected final GesturePointersUtility gesturePointersUtility;
    private boolean hasStarted, justStarted, hasFinished;
    private OnGestureEventListener<T> eventListener;

    public BaseGesture(GesturePointersUtility gesturePointersUtility) {
        this.gesturePointersUtility = gesturePointersUtility;
    }

    public boolean justStarted() {
        return justStarted;
    }

    public boolean hasFinished() {
        return hasFinished;
    }

    public void setGestureEventListener(OnGestureEventListener<T> listener) {
        eventListener = listener;
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        justStarted = false;
        if (!hasStarted && canStart(hitTestResult, motionEvent)) {
            hasStarted = justStarted = true;
            onStart(hitTestResult, motionEvent);
        } else if (hasStarted && updateGesture(hitTestResult, motionEvent) && eventListener != null)
            eventListener.onUpdated(getSelf());
    }

    /** Ends the gesture; a started one tells its listener. */
    protected void complete() {
        // Sceneform's BaseGesture calls the subclass's onFinish hook before telling the listener.
        // This stub has no such hook, so it only marks the gesture finished and tells the
        // listener.
        hasFinished = true;
        if (hasStarted && eventListener != null)
            eventListener.onFinished(getSelf());
    }

    protected abstract boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent);

    protected abstract void onStart(HitTestResult hitTestResult, MotionEvent motionEvent);

    protected abstract boolean updateGesture(HitTestResult hitTestResult, MotionEvent motionEvent);

    protected abstract T getSelf();
}
