/*
 * Stand-in for Sceneform's BaseGestureRecognizer (Sceneform, a renderer, is not served): makes
 * gestures of one kind from touches, feeds them each touch and drops the finished ones.
 */
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

import java.util.ArrayList;

public abstract class BaseGestureRecognizer<T extends BaseGesture<T>> {
    public interface OnGestureStartedListener<T> {
        void onGestureStarted(T gesture);
    }

    protected final GesturePointersUtility gesturePointersUtility;
    protected final ArrayList<T> gestures = new ArrayList<>();
    private final ArrayList<OnGestureStartedListener<T>> startedListeners = new ArrayList<>();

    public BaseGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        this.gesturePointersUtility = gesturePointersUtility;
    }

    public void addOnGestureStartedListener(OnGestureStartedListener<T> listener) {
        startedListeners.add(listener);
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        tryCreateGestures(hitTestResult, motionEvent);
        for (T gesture : new ArrayList<>(gestures)) {
            gesture.onTouch(hitTestResult, motionEvent);
            if (gesture.justStarted())
                for (OnGestureStartedListener<T> listener : startedListeners)
                    listener.onGestureStarted(gesture);
        }
        gestures.removeIf(BaseGesture::hasFinished);
    }

    protected abstract void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent);
}
