/* Stand-in for Sceneform's Camera (Sceneform, a renderer, is not served): keeps its projection. */
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Matrix;

public class Camera extends Node {
    private Matrix projection;

    public void setProjectionMatrix(Matrix matrix) {
        projection = matrix;
    }

    public Matrix getProjectionMatrix() {
        return projection;
    }
}
