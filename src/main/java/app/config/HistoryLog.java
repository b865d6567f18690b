package app.config;

import android.util.Log;

/** The sharing layer's log; levels as in ConfigStore.parseLogLevel (1 info ... 6 critical). */
public final class HistoryLog {
	public static void log(int level, String message) {
		Log.println(level <= 3 ? Log.INFO : level == 4 ? Log.WARN : Log.ERROR, "Sharing", message);
	}
}
