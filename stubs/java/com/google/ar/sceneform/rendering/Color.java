/* Stand-in for Sceneform's rendering Color (Sceneform, a renderer, is not served): red, green, blue, alpha from 0 to 1. */
package com.google.ar.sceneform.rendering;

public class Color {
    public float r, g, b, a;

    public Color(int argb) {
        a = (argb >>> 24) / 255f;
        r = ((argb >> 16) & 0xff) / 255f;
        g = ((argb >> 8) & 0xff) / 255f;
        b = (argb & 0xff) / 255f;
    }

    public int toArgb() {
        return Math.round(a * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }
}
