/*
 * Keeps one JSON document in an app file whose name joins app name, optional hash and key with
 * underscores; init locates it, load parses it and save writes it back.
 */
package app.config;

import app.config.codec.JsonCodec;
import app.core.ValueNode;
import app.util.AppContext;
import app.util.Environment;
import app.util.FileStore;

/** One JSON document kept in a file of the app; isRemote tells whether it was saved before. */
public class HistoryStore {
	public FileStore files;
	public String fileName;
	public boolean stored;

	public static String buildFileName(String appName, String hash, String key) {
		// E.g. ("app", null, "log") gives app_log, and ("app", "h", "log") gives app_h_log.
		return (hash == null) ? appName + "_" + key : appName + "_" + hash + "_" + key;
	}

	public void init(Environment context, String appName, String hash, String name) {
		files = new FileStore(((AppContext) context).androidContext);
		fileName = buildFileName(appName, hash, name);
		stored = files.read(fileName, false) != null;
	}

	public boolean isRemote() {
		return stored;
	}

	public ValueNode load() {
		String text = files.read(fileName, false);
		return (text == null) ? null : JsonCodec.parse(text);
	}

	public void save(ValueNode root) {
		// After close, files is null and save does nothing; a null root is never written.
		if (files != null && root != null) {
			files.write(fileName, JsonCodec.write(root), false);
			stored = true;
		}
	}

	public void close() {
		files = null;
	}
}
