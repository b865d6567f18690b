/*
 * Stand-in for Sceneform's Scene (Sceneform, a renderer, is not served): the nodes, the camera, and
 * the touch listeners that see each touch first.
 */
package com.google.ar.sceneform;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Scene extends NodeParent {
    private final Camera camera = new Camera();
    private final List<OnPeekTouchListener> peekListeners = new ArrayList<>();

    public interface OnPeekTouchListener {
        void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public Camera getCamera() {
        return camera;
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        if (!peekListeners.contains(listener))
            peekListeners.add(listener);
    }

    void onTouch(MotionEvent event) {
        HitTestResult hit = new HitTestResult();
        for (OnPeekTouchListener listener : new ArrayList<>(peekListeners))
            listener.onPeekTouch(hit, event);
    }
}
