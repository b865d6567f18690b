package com.welriria.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.MapEventListener;

/**
 * An image that the user pans with one finger and zooms with two, between a minimum and a maximum
 * zoom; zoom 1 shows the image at its own pixel size. A delegate draws over the image and is told of
 * taps (at the image point) and moves; a long press is the view's long click.
 */
public class MapView extends AppCompatImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    public MapEventListener delegate;
    /** Scratch for reading the image matrix. */
    public final float[] matrixValues = new float[9];
    public final ScaleType scaleType = ScaleType.MATRIX;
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
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (delegate != null)
                    delegate.touched(imagePoint(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public float getMinZoom() {
        return minZoom;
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
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
            keepInView();
            if (delegate != null)
                delegate.mapMoved();
        }
        return true;
    }

    /** Sets the zoom and centres the view on the point at fractions (fx, fy) of the image. */
    public void setZoom(float zoom, float fx, float fy, ScaleType type) {
        Drawable d = getDrawable();
        if (d == null)
            return;
        this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        matrix.setScale(this.zoom, this.zoom);
        matrix.postTranslate(getWidth() / 2f - fx * d.getIntrinsicWidth() * this.zoom,
                getHeight() / 2f - fy * d.getIntrinsicHeight() * this.zoom);
        keepInView();
    }

    /** The image point at the view's centre, as fractions of the image size. */
    public PointF getScrollPosition() {
        Drawable d = getDrawable();
        PointF p = imagePoint(getWidth() / 2f, getHeight() / 2f);
        return d == null ? p : new PointF(p.x / d.getIntrinsicWidth(), p.y / d.getIntrinsicHeight());
    }

    /** Centres the view on an image point at scale times the maximum zoom. */
    public void zoomToPoint(float scale, float x, float y) {
        Drawable d = getDrawable();
        if (d != null)
            setZoom(scale * maxZoom, x / d.getIntrinsicWidth(), y / d.getIntrinsicHeight(), scaleType);
    }

    /** Brings an image rectangle into view, zooming out first if it does not fit. */
    public void zoomToRect(RectF rect) {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0)
            return;
        if (rect.width() * zoom > getWidth() || rect.height() * zoom > getHeight()) {
            setZoom(Math.min(getWidth() / rect.width(), getHeight() / rect.height()), rect.centerX() / d.getIntrinsicWidth(),
                    rect.centerY() / d.getIntrinsicHeight(), scaleType);
            return;
        }
        RectF shown = new RectF();
        matrix.mapRect(shown, rect);
        float dx = shown.left < 0 ? -shown.left : shown.right > getWidth() ? getWidth() - shown.right : 0;
        float dy = shown.top < 0 ? -shown.top : shown.bottom > getHeight() ? getHeight() - shown.bottom : 0;
        matrix.postTranslate(dx, dy);
        keepInView();
    }

    private PointF imagePoint(float x, float y) {
        float[] p = { x, y };
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (delegate != null)
            delegate.onDelegateDraw(canvas);
    }
}
