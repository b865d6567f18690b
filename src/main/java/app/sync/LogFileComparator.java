package app.sync;

import java.util.Comparator;

/**
 * Orders TrackLog_yy_MM_dd.plist names newest first, the order of the log lists, where addLog puts
 * a new day at index 0. The zero-padded dates sort as text.
 */
public class LogFileComparator implements Comparator<String> {
	public final TrackLogManager owner;

	public LogFileComparator(TrackLogManager owner) {
		this.owner = owner;
	}

	@Override
	public int compare(String left, String right) {
		return right.compareTo(left);
	}
}
