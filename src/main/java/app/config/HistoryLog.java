package app.config;

import android.util.Log;

/**
 * The sharing layer's log; levels as in ConfigStore.parseLogLevel (1 info ... 6 critical). A
 * message is written when ten times its level lies within minLevel..maxLevel (LogSettings).
 */
public final class HistoryLog {
	public static int minLevel = 0;
	public static int maxLevel = 100;

	public static void log(int level, String message) {
		if (level * 10 < minLevel || level * 10 > maxLevel) {
			return;
		}
		Log.println(level <= 3 ? Log.INFO : level == 4 ? Log.WARN : Log.ERROR, "Sharing", message);
	}
}
