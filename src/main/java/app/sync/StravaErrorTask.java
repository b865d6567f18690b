package app.sync;

import app.codec.JsonObject;

import com.welriria.app.TappedApp;

/**
 * Runs on the main handler after Strava answers a token, upload or upload status request with an
 * error status: hides the spinner and broadcasts the error with Strava's message.
 */
public class StravaErrorTask implements Runnable {
	public final StravaUploader owner;
	public final JsonObject response;
	public final int code;
	public final String url;

	public StravaErrorTask(StravaUploader uploader, JsonObject errorData, int statusCode, String requestUrl) {
		owner = uploader;
		response = errorData;
		code = statusCode;
		url = requestUrl;
	}

	@Override
	public void run() {
		String message = null;

		// Strava puts its reason in "message"; an upload status puts it in "error".
		if (response != null) {
			message = response.getString("error");
			if (message == null)
				message = response.getString("message");
		}
		if (message == null)
			message = "Unknown Error";
		TappedApp.showSpinner(null);
		StravaUploader.broadcastError(owner, code, "Strava Error", message);
	}
}
