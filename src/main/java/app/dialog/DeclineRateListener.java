/*
 * Sets the declinedToRate preference to true when its dialog button is clicked.
 */
package app.dialog;

import android.content.DialogInterface;

import app.sync.AppPrefs;

public class DeclineRateListener implements DialogInterface.OnClickListener {
public DeclineRateListener(BaseActivity activity) {
    }

@Override
public void onClick(DialogInterface dialog, int which) {
AppPrefs.putBoolean("declinedToRate", true);
}
}
