package app.sync;

import com.welriria.app.TappedApp;

import i.y;

/**
 * Re-queries the upload by its id_str using the bearer access_token. StravaUploadCallback
 * reschedules it every 4 seconds while processing.
 */
public class StravaUploadPoller implements Runnable {
	public final StravaUploader upload;

	public StravaUploadPoller(StravaUploader uploader) {
		upload = uploader;
	}
	@Override
	public void run() {
		String url = String.format(
				"https://www.strava.com/api/v3/uploads/%s",
				upload.lastPostData.getString("id_str"));
		final StravaUploader uploader = upload;
		i.e0 request = new i.e0.a_2().g(url)
				.d(new y.a_2().a("Authorization", String.format(
						"Bearer %s", uploader.stravaData.getString("access_token"))).d())
				.b();

		i.g_2 callback = new StravaUploadCallback(uploader, url);
		TappedApp.httpClient.enqueue(request, callback);
	}
}
