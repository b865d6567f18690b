package app.sync;

import java.io.IOException;

import app.codec.JsonObject;
import app.codec.PlistParser;

import com.welriria.app.TappedApp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Takes the reply to the notices request sent with If-None-Match: a new notices property list is
 * stored with its ETag and shown; 304 (nothing changed) only marks today as checked. A failure
 * leaves the notices as they were, to be checked again at the next foreground.
 */
public class NoticeResponseHandler implements Callback {
	public final NoticeManager manager;

	public NoticeResponseHandler(NoticeManager manager) {
		this.manager = manager;
	}

	@Override
	public void onResponse(Call call, Response response) {
		try (ResponseBody body = response.body()) {
			if (response.code() == 304) {
				AppPrefs.putDate("lastNoticeCheck", null);
			} else if (response.isSuccessful()) {
				final JsonObject notices = (JsonObject) PlistParser.parse(body.bytes());
				final String etag = response.header("ETag");
				TappedApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						AppPrefs.savePlist("noticeDictionary", notices);
						if (etag != null) {
							AppPrefs.putString("lastNoticeETag", etag);
						}
						AppPrefs.putDate("lastNoticeCheck", null);
						manager.setNotices(notices);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		manager.isChecking = false;
	}

	@Override
	public void onFailure(Call call, IOException e) {
		e.printStackTrace();
		manager.isChecking = false;
	}
}
