package app.map;

import android.graphics.PointF;
import android.location.Location;

/** The map screen that LocationTracker keeps informed of the position, the heading and its modes. */
public interface MapDisplay {
	/** Index of the map being shown. */
	int mapIndex();

	/** A new accepted fix, as a point on the map with the given index. */
	void newPoint(PointF point, int mapIndex, Location location);

	/** Compass heading in degrees, adjusted for the screen's rotation. */
	void newHeading(float heading);

	/** The tracker's mode bits changed from oldModes to modes. */
	void runModeChanged(int modes, int oldModes);
}
