package app.sync;

import app.codec.JsonObject;

import com.welriria.app.TappedApp;

/**
 * Takes the reply of a cam's setupURL. When it is an HLS playlist, the setup address is the cam's
 * stream, kept as its videoURL, and the cam's update is broadcast with its index as tag.
 */
public class CameraPlaylistCallback extends NetworkClient.ResultCallback {
	public final CamManager owner;
	public final JsonObject cam;

	public CameraPlaylistCallback(CamManager owner, JsonObject cam) {
		this.owner = owner;
		this.cam = cam;
	}

	@Override
	public void onResult(Object result) {
		if (((String) result).startsWith("#EXTM3U")) {
			cam.putString("videoURL", cam.getString("setupURL"));
			int index = owner.camList.list.indexOf(cam);
			if (index >= 0) {
				TappedApp.broadcastWithTag(CamManager.CAM_UPDATED_ACTION, index, null);
			}
		}
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
	}
}
