package app.sync;

import app.codec.JsonObject;

import com.welriria.app.TappedApp;

import java.io.IOException;

/**
 * Polls again in 4 seconds while Strava reports processing. Broadcasts logPostedAction when the
 * activity is ready and errorAction for any other status.
 */
public class StravaUploadCallback implements i.g_2 {
	public final StravaUploader owner;
	public final String uploadUrl;

	public StravaUploadCallback(StravaUploader uploader, String uploadUrl) {
		owner = uploader;
		this.uploadUrl = uploadUrl;
	}
	@Override
	public void a(i.f_2 call, final i.h0 response) {
		// try-with-resources closes the body on every path. Parse errors, IO errors and
		// OutOfMemoryError all go to reportError.
		try (i.j0 body = response.h) {
			String resultString = body.K();
			final JsonObject json = (JsonObject) ConfigLoader.parseJson(resultString);
			if (response.I()) {

				TappedApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only replies for an uploads URL are acted on.
						if (uploadUrl.contains("uploads")) {
							String status = json.getString("status");
							if ("Your activity is still being processed.".equals(status)) {
								StravaUploader uploader = owner;
								TappedApp.showSpinner("");
								TappedApp.mainHandler.postDelayed(new StravaUploadPoller(uploader), 4000); //4 seconds
							} else {
								TappedApp.showSpinner(null);
								if ("Your activity is ready.".equals(status)) {
									TappedApp.broadcast(StravaUploader.logPostedAction);
								} else {
									TappedApp.broadcast(StravaUploader.errorAction);
								}
							}
						}
					}
				});
			} else {
				StravaUploader uploader = owner;
				TappedApp.mainHandler.post(new LeaderboardErrorTask2(uploader, json, response.e, uploadUrl));
			}
		} catch (Exception | OutOfMemoryError e) {
			StravaUploader.reportError(owner, e);
		}
	}

	@Override
	public void b(i.f_2 call, IOException e) {
		StravaUploader.reportError(owner, e);
	}
}
