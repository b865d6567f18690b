/* Stand-in for Sceneform's Renderer (Sceneform and Filament, a renderer, are not served): keeps the clear colour. */
package com.google.ar.sceneform.rendering;

public class Renderer {
    private Color clearColor = new Color(0xff000000);

    public void setClearColor(Color color) {
        clearColor = color;
    }

    public Color getClearColor() {
        return clearColor;
    }
}
