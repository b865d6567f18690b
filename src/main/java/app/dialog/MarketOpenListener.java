/*
 * Opens the store listing for this package with a market: view intent. When no activity can handle
 * the intent, a short toast is shown in place of the ActivityNotFoundException.
 */
package app.dialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.welriria.app.TappedApp;

/**
 * Opens the app's store page.
 */
public class MarketOpenListener implements DialogInterface.OnClickListener {

public final BaseActivity activity;
public MarketOpenListener(BaseActivity activity) {
this.activity = activity;
    }

@Override
public void onClick(DialogInterface dialog, int which) {
final Intent intent = new Intent(Intent.ACTION_VIEW);
// The details id is the package name held by TappedApp.
intent.setData(Uri.parse("market://details?id=" + TappedApp.packageName));
try {
activity.startActivity(intent);
} catch (ActivityNotFoundException e) {
TappedApp.showToast("Unable to open the store", Toast.LENGTH_SHORT);
}
}
}
