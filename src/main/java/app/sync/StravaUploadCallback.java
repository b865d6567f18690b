/*
 * Handles responses from Strava upload requests. A successful response is inspected on the main
 * handler: the status "still being processed" shows a spinner and schedules another
 * StravaUploadPoller after 4 seconds. Any other status hides the spinner and broadcasts
 * logPostedAction for "ready" or errorAction otherwise. Non-2xx responses go to StravaErrorTask
 * with the parsed JSON and status code. Transport failures and thrown errors go to
 * StravaUploader.reportError.
 */
package app.sync;

import app.codec.JsonObject;

import com.welriria.app.TappedApp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class StravaUploadCallback implements Callback {
	public final StravaUploader owner;
	public final String uploadUrl;

	public StravaUploadCallback(StravaUploader uploader, String uploadUrl) {
		owner = uploader;
		this.uploadUrl = uploadUrl;
	}
	@Override
	public void onResponse(Call call, final Response response) {
		// The body is read here on the callback thread because string() blocks; try-with-resources
		// closes it on every path.
		try (ResponseBody body = response.body()) {
			String resultString = body.string();
			final JsonObject json = (JsonObject) ConfigLoader.parseJson(resultString);
			if (response.isSuccessful()) {

				TappedApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only URLs containing "uploads" are checked; a successful response to any
						// other URL does nothing.
						if (uploadUrl.contains("uploads")) {
							String status = json.getString("status");
							if ("Your activity is still being processed.".equals(status)) {
								StravaUploader uploader = owner;
								TappedApp.showSpinner("");
								TappedApp.mainHandler.postDelayed(new StravaUploadPoller(uploader), 4000); //4 seconds
							} else {
								TappedApp.showSpinner(null);
								if ("Your activity is ready.".equals(status)) {
									TappedApp.broadcastAction(StravaUploader.logPostedAction);
								} else {
									TappedApp.broadcastAction(StravaUploader.errorAction);
								}
							}
						}
					}
				});
			} else {
				StravaUploader uploader = owner;
				TappedApp.mainHandler.post(new StravaErrorTask(uploader, json, response.code(), uploadUrl));
			}
		} catch (Exception | OutOfMemoryError e) {
			StravaUploader.reportError(owner, e);
		}
	}

	@Override
	public void onFailure(Call call, IOException e) {
		StravaUploader.reportError(owner, e);
	}
}
