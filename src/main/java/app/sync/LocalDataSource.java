package app.sync;

import app.codec.ConfigValue;

/**
 * The track log store used while the Drive mirror is off: logs stay in the files directory, so
 * saves and deletes need no mirroring. Once chosen (BaseActivity.initDataSource calls onStart on
 * the store it picks) it restores today's track and the season lists straight away.
 */
public class LocalDataSource extends LogRecorder {
	public static LocalDataSource instance;

	@Override public void onStart() {
		restoreLogs();
	}

	@Override public void onStop() {
	}

	@Override public void onMessage(String action) {
	}

	@Override public void onData(ConfigValue data, String name) {
	}

	@Override public void release() {
	}
}
