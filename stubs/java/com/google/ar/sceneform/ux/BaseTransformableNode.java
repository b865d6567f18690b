/* Stand-in for Sceneform's BaseTransformableNode (Sceneform, a renderer, is not served): a node that gestures move once selected. */
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public abstract class BaseTransformableNode extends Node {
    private final TransformationSystem transformationSystem;

    public BaseTransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
    }

    public boolean isSelected() {
        return transformationSystem.getSelectedNode() == this;
    }

    public boolean select() {
        return transformationSystem.selectNode(this);
    }
}
