package app.util;

/** Named text files; the flag keeps a file out of backups (device-bound data). */
public interface Store {
	String read(String name, boolean deviceOnly);
	void write(String name, String data, boolean deviceOnly);
	void clear(String name, boolean deviceOnly);
}
