package app.geo;

import app.codec.GeoValue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * One point of a track log, decoded from its record. A record is 48 bytes, six big-endian doubles:
 * longitude, latitude, time (seconds since 2001, see TimeValue), altitude (m), horizontal accuracy
 * (m), and speed and vertical accuracy packed as speed x 32 x 1000 + vertical accuracy in decimetres
 * (at most 999). A record of another length holds a serialized TrackPoint.
 */
public class TrackPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Doubles in one record. */
	public static final int fieldCount = 6;
	/** Points below this altitude (m) are GPS errors and are dropped when a log loads. */
	public static final double minAltitude = -100.0;

	public final Coordinate position = new Coordinate();
	public double altitude, time, accuracy, verticalAccuracy;
	/** Speed in 1/32 m/s. */
	public double speed;

	public TrackPoint() {
	}

	public TrackPoint(GeoValue value) {
		load(value);
	}

	/** Reads a record into this point. */
	public void load(GeoValue value) {
		byte[] bytes = value.bytes;

		if (bytes.length == fieldCount * 8) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			position.longitude = buffer.getDouble(0);
			position.latitude = buffer.getDouble(8);
			time = buffer.getDouble(16);
			altitude = buffer.getDouble(24);
			accuracy = buffer.getDouble(32);
			long packed = (long) buffer.getDouble(40);
			speed = packed / 1000;
			verticalAccuracy = (packed % 1000) / 10.0;
		} else {
			try {
				TrackPoint point = (TrackPoint) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
				position.longitude = point.position.longitude;
				position.latitude = point.position.latitude;
				time = point.time;
				altitude = point.altitude;
				accuracy = point.accuracy;
				verticalAccuracy = point.verticalAccuracy;
				speed = point.speed;
			} catch (Exception e) {
				throw new IllegalArgumentException("Not a track point record", e);
			}
		}
	}
}
