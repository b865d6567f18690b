/*
 * Finishes one camera image fetch that CamManager.getCamImage started. On success it caches the
 * bitmap under cam_image<index>, stamps the cam's "date" and broadcasts. On both outcomes it
 * clears the "request" marker so a later getCamImage call can fetch again.
 */
package app.sync;

import android.graphics.Bitmap;

import app.codec.DataNumber;
import app.codec.JsonObject;

import com.welriria.app.TappedApp;

public
class CamImageCallback extends NetworkClient.ResultCallback {
	public final int index;
	public final CamManager owner;
	public final JsonObject camData;

	public CamImageCallback(CamManager manager, int cameraIndex, JsonObject cameraData) {
		owner = manager;
		index = cameraIndex;
		camData = cameraData;
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
		// The failure broadcast ORs 0x0200 into the index, so index 3 is sent as 0x0203, while
		// success sends the bare index.
		TappedApp.broadcastWithTag(CamManager.CAM_UPDATED_ACTION, index | 0x0200, null);
		camData.map.remove("request");
	}

	@Override
	public void onResult(Object result) {
		owner.imageCache.put(String.format("cam_image%d", index), (Bitmap) result);
		camData.put("date", new DataNumber(System.currentTimeMillis()));
		// No broadcast when camData is no longer in camList, for example after a refresh swapped
		// the list while this fetch ran; the image is still cached.
		if (owner.camList.indexOf(camData) >= 0) {
			TappedApp.broadcastWithTag(CamManager.CAM_UPDATED_ACTION, index, null);
		}
		camData.map.remove("request");
	}
}
