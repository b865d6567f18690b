/*
 * Dialog button handler that opens LeaderboardDialog, created with newInstance(false), through the
 * current activity's fragment manager and adds it to the back stack.
 */
package app.sync;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.welriria.app.TappedApp;

import app.leaderboard.LeaderboardDialog;

public class ShowDialogListener implements DialogInterface.OnClickListener {

    public ShowDialogListener(ProfileManager profileManager) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogFragment dialogFrag = LeaderboardDialog.newInstance(false);
        // TappedApp.currentActivity must be set when the button is clicked.
        FragmentTransaction fragTransaction = TappedApp.currentActivity.fragmentManager.beginTransaction();
        fragTransaction.addToBackStack(null);
        dialogFrag.show(fragTransaction, "dialog");
    }
}
