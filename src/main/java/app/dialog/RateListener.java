/*
 * Opens this package's store page, then sets the didRate preference.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welriria.app.TappedApp;

import app.sync.AppPrefs;

/**
 * Opens the app's store page and remembers that the user rated.
 */
public class RateListener implements DialogInterface.OnClickListener {
public final BaseActivity activity;
public RateListener(BaseActivity activity) {
this.activity = activity;
    }

@Override
public void onClick(DialogInterface dialog, int which) {

final Intent intent = new Intent(Intent.ACTION_VIEW);
intent.setData(Uri.parse("market://details?id=" + TappedApp.packageName));
// ActivityNotFoundException is not caught here, so if no activity handles the intent, didRate is
// not written.
activity.startActivity(intent);
AppPrefs.putBoolean("didRate", true);
}
}
