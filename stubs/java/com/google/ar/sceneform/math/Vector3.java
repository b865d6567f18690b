/* Stand-in for Sceneform's Vector3 (Sceneform, a renderer, is not served): a plain 3-D vector. */
package com.google.ar.sceneform.math;

public class Vector3 {
    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 v) {
        this(v.x, v.y, v.z);
    }

    public static Vector3 right() {
        return new Vector3(1, 0, 0);
    }

    public static Vector3 up() {
        return new Vector3(0, 1, 0);
    }

    public static Vector3 back() {
        return new Vector3(0, 0, 1);
    }
}
