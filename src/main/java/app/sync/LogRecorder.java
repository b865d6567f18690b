/*
 * Abstract base for recorders that subclasses drive through start, stop, message and data
 * callbacks. restoreLogs loads today's saved track into the shared LocationTracker and, when run
 * logging is enabled, sets mode 4 and resets a track that is not from the current day.
 */
package app.sync;

import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.JsonArray;

import java.util.ArrayList;
import java.util.Date;

public abstract class LogRecorder {

    public final ArrayList<String> names = new ArrayList<>();
    public boolean active;

    public abstract void onStart();
    public abstract void onStop();
    public abstract void onMessage(String action);
    public abstract void onData(ConfigValue data, String name);
    public abstract void release();

    public void restoreLogs() {

        // Restore the current track.
        JsonArray track = (JsonArray) ConfigLoader.loadPlist(TappedApp.filesDir, TrackLogManager.formatLogName(new Date()));

        if (track != null) {
            LocationTracker.getInstance().track = track;
            LocationTracker.getInstance().trackStart = new Date();
        }

        TrackLogManager.INSTANCE.updateSeasons();

        LocationTracker tracker = LocationTracker.getInstance();

        if (AppPrefs.getBoolean("runLogEnabled")) {

            tracker.setModes(4);

            // A track from another day is cleared.
            if (!ConfigLoader.isCurrent(null, tracker.trackStart)) {
                tracker.resetTrack(null);
                TappedApp.broadcastAction(TrackLogManager.logsUpdatedAction);
            }

            if (TappedApp.sessionFlag) {
                tracker.setModes(4);
            }
        }
    }

}
