package app.data.codec;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.codec.DataString;
import app.codec.GeoValue;
import app.sync.ConfigLoader;

/**
 * A trail's outline on one trail map, kept in the trail's dictionary beside its location string. A
 * run of points is a line (type 1); a run that ends where it starts, a spot or a rectangle is an
 * area (type 0). Only the drawn path matters, so it is stored as empty data.
 */
public class TrailShape extends GeoValue {
	public final Path path = new Path();
	public int type;

	/** Points written "{x,y}". */
	public TrailShape(String[] points) {
		super(new byte[0]);
		PointF first = ConfigLoader.toPointF(new DataString(points[0]));
		path.moveTo(first.x, first.y);
		PointF p = first;
		for (int i = 1; i < points.length; i++) {
			p = ConfigLoader.toPointF(new DataString(points[i]));
			path.lineTo(p.x, p.y);
		}
		if (p.equals(first.x, first.y))
			path.close();
		else
			type = 1;
	}

	public TrailShape(PointF center, float radius) {
		super(new byte[0]);
		path.addCircle(center.x, center.y, radius, Path.Direction.CW);
	}

	public TrailShape(RectF rect) {
		super(new byte[0]);
		path.addRect(rect, Path.Direction.CW);
	}
}
