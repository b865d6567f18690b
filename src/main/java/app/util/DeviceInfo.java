/*
 * Small helpers: the API level, a SHA-1 hex digest, a random UUID string and the installed app's
 * version name.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import java.security.MessageDigest;
import java.util.UUID;

public final class DeviceInfo {
	public static final int apiLevel = Build.VERSION.SDK_INT;

	/** SHA-1 of the bytes as lower-case hex. */
	public static String digest(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			// Each byte becomes two hex digits, so a digest is 40 characters; a negative byte
			// prints unsigned, e.g. -1 gives "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static String newId() {
		return UUID.randomUUID().toString();
	}

	public static String versionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception x) {
			return null;
		}
	}
}
