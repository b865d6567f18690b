package app.sync;

import java.io.IOException;

import com.welriria.app.TappedApp;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the reply of a call made through an ApiClient and hands its body text, or the failure,
 * to an ApiClient.Callback on the main thread.
 */
public class ResponseHandler implements okhttp3.Callback {
	public final ApiClient api;
	public final ApiClient.Callback callback;

	public ResponseHandler(ApiClient api, ApiClient.Callback callback) {
		this.api = api;
		this.callback = callback;
	}

	@Override
	public void onResponse(Call call, Response response) {
		try (ResponseBody body = response.body()) {
			final String text = body != null ? body.string() : "";
			if (response.isSuccessful()) {
				TappedApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(text);
					}
				});
			} else {
				fail(new IOException(String.format("HTTP %d %s", response.code(), call.request().url())));
			}
		} catch (IOException e) {
			fail(e);
		}
	}

	@Override
	public void onFailure(Call call, IOException e) {
		fail(e);
	}

	public void fail(final Exception e) {
		TappedApp.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(e);
			}
		});
	}
}
