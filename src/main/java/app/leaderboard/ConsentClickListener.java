/*
 * Records the user's leaderboard consent when the dialog button is pressed, then broadcasts the
 * token-renewed action so the leaderboard screen refreshes.
 */
package app.leaderboard;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

import app.sync.AppPrefs;
import app.sync.LeaderboardManager;

public class ConsentClickListener implements DialogInterface.OnClickListener {
	public ConsentClickListener(LeaderboardFragment frag) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppPrefs.putBoolean("leaderConsentOK", true);

		TappedApp.broadcastAction(LeaderboardManager.tokenRenewedAction);
	}
}
