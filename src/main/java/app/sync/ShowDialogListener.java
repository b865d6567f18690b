package app.sync;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

import app.leaderboard.LeaderboardDialog;

public class ShowDialogListener implements DialogInterface.OnClickListener {

    public ShowDialogListener(ProfileManager profileManager) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        c.l.b.l dialogFrag = LeaderboardDialog.newInstance(false);
        c.l.b.j0 fragTransaction = new c.l.b.a_2(TappedApp.currentActivity.fragmentManager);
        fragTransaction.d(null);
        dialogFrag.show(fragTransaction, "dialog");
    }
}
