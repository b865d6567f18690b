package app.net;

/** Told the text that HttpManager.fetch loaded from url, or why it failed, on the main thread. */
public interface LoadCallback {
	void onSuccess(String res, String url);

	void onFailure(String err, String url);
}
