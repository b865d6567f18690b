/*
 * Stand-in for Sceneform's DragGesture (Sceneform, a renderer, is not served): one pointer dragged
 * past a small slop; position and delta in pixels.
 */
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;

public class DragGesture extends BaseGesture<DragGesture> {
    private final int pointerId;
    private final Vector3 start, position, delta = new Vector3();

    public DragGesture(GesturePointersUtility gesturePointersUtility, HitTestResult hitTestResult, MotionEvent motionEvent) {
        super(gesturePointersUtility);
        pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        start = new Vector3(motionEvent.getX(motionEvent.getActionIndex()), motionEvent.getY(motionEvent.getActionIndex()), 0);
        position = new Vector3(start);
    }

    public Vector3 getPosition() {
        return new Vector3(position);
    }

    public Vector3 getDelta() {
        return new Vector3(delta);
    }

    /**
     * Sceneform retains the pointer once a drag starts and cancels a drag whose pointer another
     * gesture holds; this stub tracks no such claims.
     */
    @Override
    protected boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        int index = motionEvent.findPointerIndex(pointerId);
        if (index < 0 || motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            complete();
            return false;
        }
        float moved = (float) Math.hypot(motionEvent.getX(index) - start.x, motionEvent.getY(index) - start.y);
        return gesturePointersUtility.pixelsToInches(moved) >= 0.1f;
    }

    @Override
    protected void onStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        updateGesture(hitTestResult, motionEvent);
    }

    @Override
    protected boolean updateGesture(HitTestResult hitTestResult, MotionEvent motionEvent) {
        int index = motionEvent.findPointerIndex(pointerId);
        int action = motionEvent.getActionMasked();
        if (index < 0 || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            complete();
            return false;
        }
        delta.x = motionEvent.getX(index) - position.x;
        delta.y = motionEvent.getY(index) - position.y;
        position.x = motionEvent.getX(index);
        position.y = motionEvent.getY(index);
        // Sceneform updates only when the position changed; here any move does, even with zero
        // delta.
        return action == MotionEvent.ACTION_MOVE;
    }

    @Override
    protected DragGesture getSelf() {
        return this;
    }
}
