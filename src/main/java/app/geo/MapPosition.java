package app.geo;

import android.graphics.PointF;

/**
 * Where a coordinate falls on the resort's trail maps: the index of the map and the pixel point on
 * it. A point with a zero x or y is outside that map.
 */
public class MapPosition {
	public int mapIndex;
	public PointF point;

	public MapPosition() {
		point = new PointF();
	}

	public MapPosition(int mapIndex, PointF point) {
		this.mapIndex = mapIndex;
		this.point = point;
	}
}
