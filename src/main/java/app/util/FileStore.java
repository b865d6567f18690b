/*
 * Keeps named strings as UTF-8 files, in the no-backup directory when deviceOnly is set and in the
 * regular files directory otherwise; file() picks the path for read, write and clear alike.
 * Failures are not thrown: read returns null, write logs a warning and clear ignores whether the
 * delete worked.
 */
package app.util;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Store in the app's files; device-bound files go to the no-backup directory. */
public class FileStore implements Store {
	public final Context context;

	public FileStore(Context context) {
		this.context = context;
	}

	public File file(String name, boolean deviceOnly) {
		return new File(deviceOnly ? context.getNoBackupFilesDir() : context.getFilesDir(), name);
	}

	@Override
	public String read(String name, boolean deviceOnly) {
		File f = file(name, deviceOnly);
		if (!f.exists()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(f)) {
			// The buffer is sized from the file's length, and the loop keeps reading because one
			// read may return fewer bytes; if the file ends early only the n bytes read are
			// decoded.
			byte[] data = new byte[(int) f.length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			return new String(data, 0, n, StandardCharsets.UTF_8);
		} catch (Exception x) {
			return null;
		}
	}

	@Override
	public void write(String name, String data, boolean deviceOnly) {
		// Opening the stream truncates an existing file, so each write replaces its content.
		try (FileOutputStream out = new FileOutputStream(file(name, deviceOnly))) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		} catch (Exception x) {
			android.util.Log.w("FileStore", "write " + name, x);
		}
	}

	@Override
	public void clear(String name, boolean deviceOnly) {
		file(name, deviceOnly).delete();
	}
}
