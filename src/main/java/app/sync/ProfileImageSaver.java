/*
 * Takes a leaderboard profile response as a JSON string and decodes its base64 "profile_image"
 * field into a bitmap. It writes the bitmap as PNG to outputFile, then broadcasts
 * imageLoadedAction with tag -1 and the row's IndexPath. Failures are only printed.
 */
package app.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.codec.JsonObject;

import app.leaderboard.SectionedTableFragment;

import com.welriria.app.TappedApp;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileImageSaver extends NetworkClient.ResultCallback {
	public final File outputFile;
	public final SectionedTableFragment.IndexPath listener;

	public ProfileImageSaver(LeaderboardManager leaderboardManager, File file, SectionedTableFragment.IndexPath notifyListener) {
		outputFile = file;
		listener = notifyListener;
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
	}

	@Override
	public void onResult(Object result) {
		if (result != null) {
			JsonObject imageJson = (JsonObject) ConfigLoader.parseJson((String) result);
			String encodedImage = imageJson.getString("profile_image");
			Bitmap profileImage = null;
			if (encodedImage != null) {
				byte[] imageData = Base64.decode(encodedImage, Base64.DEFAULT);
				profileImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			}
			try (FileOutputStream stream = new FileOutputStream(outputFile)) {
				// PNG is lossless, so the quality argument of 100 has no effect here.
				profileImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
				stream.close();
				// The broadcast goes out only after the stream is flushed and closed, so a
				// listener reading outputFile sees the complete image.
				TappedApp.broadcastWithTag(LeaderboardManager.imageLoadedAction, -1, listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
