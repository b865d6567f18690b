/*
 * Reports a leaderboard request failure. With a connection and a non-SSL error, the message goes
 * to the manager's leaderboard dialog with code 0. Otherwise, including any SSLException, a
 * no-internet toast is shown.
 */
package app.sync;

import android.widget.Toast;

import com.welriria.app.TappedApp;

import javax.net.ssl.SSLException;

public class NetworkErrorTask implements Runnable {
	public final LeaderboardManager owner;
	public final Throwable error;

	public NetworkErrorTask(LeaderboardManager manager, Throwable error) {
		owner = manager;
		this.error = error;
	}
	
	@Override
	public void run() {
		if (TappedApp.isNetworkConnected() && !(error instanceof SSLException)) {
			owner.showMessage(0, "Leaderboard Error", error.getMessage());
		} else {
			TappedApp.showToast("There Is No Internet Connection", Toast.LENGTH_SHORT);
		}												
	}
}
