package app.sync;

import java.io.File;

import com.welriria.app.TappedApp;

/**
 * The feeds' saved copies in the files directory. Clearing them makes the managers fall back to
 * the bundled data until their feeds are fetched again.
 */
public class CacheManager {
	public static final String[] SAVED_FILES = {"CamsList.plist", "Content.plist"};
	public static int state;

	public static CacheManager instance;

	public static CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	public void clear() {
		for (String name : SAVED_FILES) {
			new File(TappedApp.filesDir, name).delete();
		}
	}
}
