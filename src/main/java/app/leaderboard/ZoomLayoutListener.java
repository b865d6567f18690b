package app.leaderboard;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.welriria.app.TappedApp;

/**
 * Recomputes a MapHolder's zoom limits whenever the image view is laid out again.
 */
public final class ZoomLayoutListener implements View.OnLayoutChangeListener {
public final MapHolder holder;
public ZoomLayoutListener(MapHolder holder) {
this.holder = holder;
}

/**
* Called when the layout bounds of a view changes due to layout processing.
*
* @param v             The view whose state has changed.
* @param left          The new value of the view's left property.
* @param top           The new value of the view's top property.
* @param right         The new value of the view's right property.
* @param bottom        The new value of the view's bottom property.
* @param oldLeft       The previous value of the view's left property.
* @param oldTop        The previous value of the view's top property.
* @param oldRight      The previous value of the view's right property.
* @param oldBottom     The previous value of the view's bottom property.
*/
@Override
public final void onLayoutChange(View v, int left, int top, int right, int bottom,
int oldLeft, int oldTop, int oldRight, int oldBottom) {

Drawable d = holder.imageView.getDrawable();
if (d != null) {
int intrinsicWidth = d.getIntrinsicWidth();
int intrinsicHeight = d.getIntrinsicHeight();
// Drawables without an intrinsic size report -1, which would give a meaningless scale.
if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
    return;
}
float viewWidth = holder.imageView.getWidth();
        float viewHeight = holder.imageView.getHeight();
        float resortWidth = intrinsicWidth;
float resortHeight = intrinsicHeight;
        // Fits the whole image in the view: a 1080×1920 view with a 2160×1920 image gives min(0.5,
        // 1.0) = 0.5.
        final float minScale = Math.min(viewWidth / resortWidth, viewHeight / resortHeight);
        holder.imageView.setMinZoom(minScale);
if (holder.imageView.getCurrentZoom() < minScale) {
    holder.imageView.setZoom(minScale);
}
// Set the initial zoom only once.
if (!holder.zoomInitialized) {
    if (holder.fitToView) {
        holder.imageView.setZoom(minScale);
    }
else if (resortHeight < viewHeight) {
holder.imageView.setZoom(TappedApp.density);
}
else {
    // Taller images are scaled by view height: density 2, view height 1000 and image height 2000
    // give zoom 1.
    holder.imageView.setZoom(TappedApp.density * (viewHeight / resortHeight));
}
    holder.zoomInitialized = true;
}
    }
}
    }
