/* Stand-in for Sceneform's Quaternion (Sceneform, a renderer, is not served): a rotation. */
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x, y, z, w = 1;

    /** The rotation by degrees about axis. */
    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        Quaternion q = new Quaternion();
        double half = Math.toRadians(degrees) / 2, len = Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        double s = len == 0 ? 0 : Math.sin(half) / len;
        q.x = (float) (axis.x * s);
        q.y = (float) (axis.y * s);
        q.z = (float) (axis.z * s);
        q.w = (float) Math.cos(half);
        return q;
    }

    /** The rotation a then b. */
    public static Quaternion multiply(Quaternion a, Quaternion b) {
        Quaternion q = new Quaternion();
        q.x = a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y;
        q.y = a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x;
        q.z = a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w;
        q.w = a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z;
        return q;
    }
}
