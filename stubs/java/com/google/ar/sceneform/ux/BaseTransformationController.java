/*
 * Stand-in for Sceneform's BaseTransformationController (Sceneform, a renderer, is not served):
 * turns the started gestures of one recognizer into changes of its node while the node is active.
 */
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public abstract class BaseTransformationController<T extends BaseGesture<T>>
        implements Node.LifecycleListener, BaseGestureRecognizer.OnGestureStartedListener<T>, BaseGesture.OnGestureEventListener<T> {
    private final BaseTransformableNode transformableNode;
    private boolean enabled;

    public BaseTransformationController(BaseTransformableNode transformableNode, BaseGestureRecognizer<T> gestureRecognizer) {
        this.transformableNode = transformableNode;
        transformableNode.addLifecycleListener(this);
        gestureRecognizer.addOnGestureStartedListener(this);
    }

    public BaseTransformableNode getTransformableNode() {
        return transformableNode;
    }

    @Override
    public void onActivated(Node node) {
        updateActiveAndEnabled();
    }

    @Override
    public void onDeactivated(Node node) {
        updateActiveAndEnabled();
    }

    protected void updateActiveAndEnabled() {
        enabled = transformableNode.isActive();
    }

    @Override
    public void onGestureStarted(T gesture) {
        // Sceneform lets one gesture at a time drive a controller, ignoring others while it
        // transforms; this stub attaches every started gesture that canStartTransformation
        // accepts.
        if (enabled && canStartTransformation(gesture))
            gesture.setGestureEventListener(this);
    }

    @Override
    public void onUpdated(T gesture) {
        onContinueTransformation(gesture);
    }

    @Override
    public void onFinished(T gesture) {
        onEndTransformation(gesture);
    }

    protected abstract boolean canStartTransformation(T gesture);

    protected abstract void onContinueTransformation(T gesture);

    protected abstract void onEndTransformation(T gesture);
}
