/*
 * Stand-in for Sceneform's TransformationSystem (Sceneform, a renderer, is not served): the gesture
 * recognizers that touches feed, and the selected node.
 */
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

import java.util.ArrayList;

public class TransformationSystem {
    private final GesturePointersUtility gesturePointersUtility;
    private final DragGestureRecognizer dragRecognizer;
    private final ArrayList<BaseGestureRecognizer<?>> recognizers = new ArrayList<>();
    private BaseTransformableNode selectedNode;

    /**
     * Sceneform also adds pinch and twist recognizers; this stub adds only drag and ignores
     * selectionVisualizer.
     */
    public TransformationSystem(DisplayMetrics displayMetrics, SelectionVisualizer selectionVisualizer) {
        gesturePointersUtility = new GesturePointersUtility(displayMetrics);
        dragRecognizer = new DragGestureRecognizer(gesturePointersUtility);
        addGestureRecognizer(dragRecognizer);
    }

    public GesturePointersUtility getGesturePointersUtility() {
        return gesturePointersUtility;
    }

    public DragGestureRecognizer getDragRecognizer() {
        return dragRecognizer;
    }

    public void addGestureRecognizer(BaseGestureRecognizer<?> recognizer) {
        recognizers.add(recognizer);
    }

    public BaseTransformableNode getSelectedNode() {
        return selectedNode;
    }

    /**
     * Sceneform refuses while the selected node transforms; this always succeeds.
     */
    public boolean selectNode(BaseTransformableNode node) {
        selectedNode = node;
        return true;
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        for (BaseGestureRecognizer<?> recognizer : recognizers)
            recognizer.onTouch(hitTestResult, motionEvent);
    }
}
