package app.support;

import app.config.HistoryLog;

/** Builders for the sharing layer's log lines. */
public final class LogLines {
	public static StringBuilder newBuilder(String s) {
		return new StringBuilder(s);
	}

	public static void appendAndLog(StringBuilder sb, String s, int level) {
		HistoryLog.log(level, sb.append(s).toString());
	}
}
