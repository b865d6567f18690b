package app.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

/** Told by com.welriria.core.MapView what happens on the map. */
public interface MapEventListener {
	/** After the map image is drawn; the canvas is in view coordinates. */
	void onDelegateDraw(Canvas canvas);

	/** A tap, at this point of the map image. */
	void touched(PointF point);

	/** The user panned or zoomed the map. */
	void mapMoved();
}
