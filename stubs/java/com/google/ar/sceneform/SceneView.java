/*
 * Stand-in for Sceneform's SceneView (Sceneform and Filament, a renderer, are not served): a plain
 * view holding the scene and its renderer; it draws the renderer's clear colour and hands touches
 * to the scene.
 */
package com.google.ar.sceneform;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.Renderer;

public class SceneView extends SurfaceView {
    private final Scene scene = new Scene();
    private Renderer renderer = new Renderer();
    private boolean paused = true;

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public Scene getScene() {
        return scene;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void resume() throws CameraNotAvailableException {
        paused = false;
        invalidate();
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Releases the renderer; a second call does nothing. */
    public void destroy() {
        renderer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer != null)
            canvas.drawColor(renderer.getClearColor().toArgb());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scene.onTouch(event);
        return true;
    }
}
