package app.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One load run by HttpManager off the main thread: the reply body as text (TEXT) or decoded as a
 * bitmap (IMAGE), handed to a ResultCallback on the main thread. While it runs it is listed in
 * HttpManager.connections under "connection", so clearing the app data can cancel it.
 */
public class NetworkClient extends AsyncTask<Void, Void, Object> {
	public static final int TEXT = 0;
	public static final int IMAGE = 1;

	public final HttpManager manager;
	public final int type;
	public final Request request;
	public final ResultCallback callback;
	public final HashMap<String, Object> entry = new HashMap<>();
	public Exception error;

	public NetworkClient(HttpManager manager, int type, Request request, ResultCallback callback) {
		this.manager = manager;
		this.type = type;
		this.request = request;
		this.callback = callback;
		entry.put("connection", this);
		entry.put("url", request.url().toString());
	}

	public NetworkClient start() {
		manager.connections.add(entry);
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return this;
	}

	@Override
	protected Object doInBackground(Void... params) {
		try (Response response = ApiClient.client.newCall(request).execute()) {
			ResponseBody body = response.body();
			if (!response.isSuccessful() || body == null) {
				throw new IOException(String.format("HTTP %d %s", response.code(), request.url()));
			}
			if (type == IMAGE) {
				byte[] bytes = body.bytes();
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap == null) {
					throw new IOException("Not an image: " + request.url());
				}
				return bitmap;
			}
			return body.string();
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		manager.connections.remove(entry);
		if (error != null) {
			callback.onError(error);
		} else {
			callback.onResult(result);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		manager.connections.remove(entry);
	}

	/** Told the result of a load (a String or a Bitmap), or its failure, on the main thread. */
	public abstract static class ResultCallback {
		public abstract void onResult(Object result);

		public abstract void onError(Exception e);
	}

	/** Stops the load; its callback is not told. */
	public void cancel() {
		cancel(true);
	}
}
