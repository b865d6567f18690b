package app.geo;

import android.location.Location;
import android.os.Build;

import app.codec.GeoValue;
import app.codec.TimeValue;

import java.nio.ByteBuffer;

/**
 * A track point record as the tracker logs it (layout in TrackPoint). new Trail(location) is the
 * record of a fix; add() reads another record's time into this one, so the tracker can measure the
 * gaps between logged points.
 */
public class Trail extends GeoValue {
	public final TrackPoint point = new TrackPoint();
	/** Time of the record last read, or of this fix, in seconds since 2001. */
	public double time;

	public Trail() {
		super(new byte[TrackPoint.fieldCount * 8]);
	}

	public Trail(Location location) {
		super(record(location));
		time = TimeValue.toTimeValue(location.getTime());
	}

	public void add(GeoValue value) {
		point.load(value);
		time = point.time;
	}

	/** Encodes a fix. Without a vertical accuracy the horizontal one stands for it. */
	public static byte[] record(Location location) {
		double vertical = location.getAccuracy();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy())
			vertical = location.getVerticalAccuracyMeters();

		long packed = Math.round(location.getSpeed() * 32.0) * 1000 + Math.min(999, Math.round(vertical * 10.0));
		ByteBuffer buffer = ByteBuffer.allocate(TrackPoint.fieldCount * 8);
		buffer.putDouble(location.getLongitude());
		buffer.putDouble(location.getLatitude());
		buffer.putDouble(TimeValue.toTimeValue(location.getTime()));
		buffer.putDouble(location.getAltitude());
		buffer.putDouble(location.getAccuracy());
		buffer.putDouble(packed);
		return buffer.array();
	}
}
