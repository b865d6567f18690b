/*
 * Shows a short "Unable to update cams" toast. CamManager.refresh posts it to the main handler
 * when a cam list fetch fails.
 */
package app.sync;

import android.widget.Toast;

import com.welriria.app.TappedApp;

public class CamUpdateFailure implements Runnable {
	public CamUpdateFailure(CamManager camManager) {
	}
	@Override
	public void run() {
		TappedApp.showToast("Unable to update cams", Toast.LENGTH_SHORT);
	}
}
