/*
 * Adapts NetworkClient's result callback so that subclasses implement only onSuccess and
 * onFailure, which onResult and onError forward to unchanged.
 */
package app.sync;

/** Holds AsyncCallback: a NetworkClient.ResultCallback told onSuccess and onFailure. */
public class AsyncLoader {
	public abstract static class AsyncCallback extends NetworkClient.ResultCallback {
		public abstract void onSuccess(Object result);

		public abstract void onFailure(Exception e);

		@Override
		public void onResult(Object result) {
			onSuccess(result);
		}

		@Override
		public void onError(Exception e) {
			onFailure(e);
		}
	}
}
