package app.tracking;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Told the positions of the followed users (GlympseManager.userLocationListener): one entry per
 * user with "glympseUser", "glympseUserID", "glympseNickname", "glympseUserLocation" (a
 * LocationFix) and "glympseLocationTime".
 */
public interface UserLocationListener {
	void userLocation(ArrayList<HashMap> locations);
}
