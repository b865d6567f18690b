/*
 * Stand-in for Sceneform's Node (Sceneform, a renderer, is not served): a node of the scene with
 * its renderable, position and rotation; nothing is drawn.
 */
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private NodeParent parent;
    private Renderable renderable;
    private Vector3 localPosition = new Vector3();
    private Quaternion localRotation = new Quaternion();
    private final java.util.List<LifecycleListener> lifecycleListeners = new java.util.ArrayList<>();

    /** Told when the node joins an active scene and when it leaves. */
    public interface LifecycleListener {
        void onActivated(Node node);

        void onDeactivated(Node node);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    /** A node is active while it hangs in a scene. */
    public boolean isActive() {
        NodeParent p = parent;
        while (p instanceof Node)
            p = ((Node) p).parent;
        return p instanceof Scene;
    }

    public void setParent(NodeParent newParent) {
        boolean wasActive = isActive();
        if (parent != null)
            parent.children.remove(this);
        parent = newParent;
        if (parent != null)
            parent.children.add(this);
        if (isActive() != wasActive)
            for (LifecycleListener listener : new java.util.ArrayList<>(lifecycleListeners)) {
                if (wasActive)
                    listener.onDeactivated(this);
                else
                    listener.onActivated(this);
            }
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = new Vector3(position);
    }

    public Quaternion getLocalRotation() {
        return localRotation;
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = rotation;
    }
}
