package com.welriria.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that the user pans with one finger and zooms with two, between a minimum and a maximum
 * zoom; zoom 1 shows the image at its own pixel size.
 */
public class MapView extends AppCompatImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float minZoom = 1f, maxZoom = 4f, zoom = 1f;
    private float lastX, lastY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
        if (maxZoom < minZoom)
            maxZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** Zooms about the view's centre. */
    public void setZoom(float zoom) {
        zoomBy(zoom / this.zoom, getWidth() / 2f, getHeight() / 2f);
    }

    private void zoomBy(float factor, float x, float y) {
        float target = Math.max(minZoom, Math.min(maxZoom, zoom * factor));
        factor = target / zoom;
        zoom = target;
        matrix.postScale(factor, factor, x, y);
        keepInView();
    }

    /** Keeps the image over the view: centred when smaller, with no gap at an edge when larger. */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0) {
            float[] v = new float[9];
            matrix.getValues(v);
            float w = d.getIntrinsicWidth() * zoom, h = d.getIntrinsicHeight() * zoom;
            float dx = w <= getWidth() ? (getWidth() - w) / 2 - v[Matrix.MTRANS_X]
                    : Math.min(0, Math.max(getWidth() - w, v[Matrix.MTRANS_X])) - v[Matrix.MTRANS_X];
            float dy = h <= getHeight() ? (getHeight() - h) / 2 - v[Matrix.MTRANS_Y]
                    : Math.min(0, Math.max(getHeight() - h, v[Matrix.MTRANS_Y])) - v[Matrix.MTRANS_Y];
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
            keepInView();
        }
        return true;
    }
}
