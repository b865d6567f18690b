package app.sync;

/** Holds Callback: a NetworkClient.ResultCallback told the loaded image through onLoaded. */
public class ImageLoader {
	public abstract static class Callback extends NetworkClient.ResultCallback {
		public abstract void onLoaded(Object data);

		@Override
		public void onResult(Object result) {
			onLoaded(result);
		}
	}
}
