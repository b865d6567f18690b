/* Stand-in for Sceneform's Matrix (Sceneform, a renderer, is not served): 16 floats, column-major. */
package com.google.ar.sceneform.math;

public class Matrix {
    public final float[] data = new float[16];

    public Matrix(float[] data) {
        System.arraycopy(data, 0, this.data, 0, 16);
    }
}
