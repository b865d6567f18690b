package app.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.net.LoadCallback;
import okhttp3.CacheControl;
import okhttp3.Request;

/**
 * TappedApp.httpClient: the feeds' loads on the shared OkHttp client. Text and image loads run as
 * NetworkClient tasks listed in connections; the plain calls are ApiClient's.
 */
public class HttpManager extends ApiClient {
	public ArrayList<HashMap<String, Object>> connections = new ArrayList<>();

	/** Loads the request's body as text (type NetworkClient.TEXT) or as a bitmap (IMAGE). */
	public NetworkClient enqueue(int type, Request request, NetworkClient.ResultCallback callback) {
		return new NetworkClient(this, type, request, callback).start();
	}

	public NetworkClient get(String url, NetworkClient.ResultCallback callback) {
		return enqueue(NetworkClient.TEXT, new Request.Builder().url(url).build(), callback);
	}

	public NetworkClient fetchImage(String url, NetworkClient.ResultCallback callback) {
		return enqueue(NetworkClient.IMAGE, new Request.Builder().url(url).build(), callback);
	}

	public NetworkClient fetchSetup(String url, CameraPlaylistCallback callback) {
		return get(url, callback);
	}

	/**
	 * Loads the url as text, taking a cached reply up to maxAgeMs old (0 asks the server). The
	 * callback gets the text or the failure's message, with the url.
	 */
	public NetworkClient fetch(final LoadCallback callback, final String url, Object tag, long maxAgeMs) {
		CacheControl cacheControl = maxAgeMs > 0
				? new CacheControl.Builder().maxAge((int)(maxAgeMs / 1000L), TimeUnit.SECONDS).build()
				: CacheControl.FORCE_NETWORK;
		Request request = new Request.Builder().url(url).cacheControl(cacheControl).tag(tag).build();
		return enqueue(NetworkClient.TEXT, request, new NetworkClient.ResultCallback() {
			@Override
			public void onResult(Object result) {
				callback.onSuccess((String)result, url);
			}

			@Override
			public void onError(Exception e) {
				callback.onFailure(String.valueOf(e.getMessage()), url);
			}
		});
	}
}
