package app.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.welriria.core.MapView;

import app.codec.JsonObject;
import app.sync.ConfigLoader;

/**
 * A label on the map for a locatable object: its "name" over the point at the top left of its
 * "rect" ({{x,y},{w,h}} in map pixels). The map screen lays contentView out in view coordinates
 * and adds the callout to its overlay, which draws it there.
 */
public class MapCallout extends Drawable {
	public final MapView mapView;
	public final RectF frame;
	public final View contentView;
	public final int width, height;
	public final float anchorX;

	public MapCallout(Context context, JsonObject locatable, MapView mapView) {
		this.mapView = mapView;
		frame = ConfigLoader.toRectF(locatable.map.get("rect"));
		TextView label = new TextView(context);
		label.setText(locatable.getString("name"));
		label.setBackgroundColor(0xE0FFFFFF);
		label.setTextColor(0xFF000000);
		label.setPadding(8, 4, 8, 4);
		label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		contentView = label;
		width = label.getMeasuredWidth();
		height = label.getMeasuredHeight();
		anchorX = width / 2f;
	}

	@Override
	public void draw(Canvas canvas) {
		setBounds(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
		canvas.save();
		canvas.translate(contentView.getLeft(), contentView.getTop());
		contentView.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
