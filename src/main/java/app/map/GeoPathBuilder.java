package app.map;

import app.codec.GeoValue;
import app.geo.Coordinate;
import app.geo.TrackPoint;

/** Reads the track point records of a path one at a time; coordinates is the last one added. */
public class GeoPathBuilder {
	public final TrackPoint point = new TrackPoint();
	public final Coordinate coordinates = point.position;

	public void add(GeoValue record) {
		point.load(record);
	}
}
