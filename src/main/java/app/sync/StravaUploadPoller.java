/*
 * Polls the status of the last Strava upload. It builds a GET to uploads/<id_str> from lastPost,
 * with the stored access token as a Bearer header. StravaUploadCallback handles the reply and
 * schedules this poller again while the activity is still processing.
 */
package app.sync;

import com.welriria.app.TappedApp;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;

public class StravaUploadPoller implements Runnable {
	public final StravaUploader upload;

	public StravaUploadPoller(StravaUploader uploader) {
		upload = uploader;
	}
	@Override
	public void run() {
		String url = String.format(
				"https://www.strava.com/api/v3/uploads/%s",
				upload.lastPost.getString("id_str"));
		final StravaUploader uploader = upload;
		Request request = new Request.Builder().url(url)
				.headers(new Headers.Builder().add("Authorization", String.format(
						"Bearer %s", uploader.stravaData.getString("access_token"))).build())
				.build();

		Callback callback = new StravaUploadCallback(uploader, url);
		TappedApp.httpClient.enqueue(request, callback);
	}
}
