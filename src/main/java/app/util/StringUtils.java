package app.util;

public final class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Trims the text; null becomes the empty string. */
	public static String normalize(String s) {
		return s == null ? "" : s.trim();
	}
}
