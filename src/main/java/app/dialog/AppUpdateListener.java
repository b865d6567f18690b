/*
 * Reacts to the result of a store update check. When an update is available and the store allows
 * an immediate update, it shows a non-cancelable dialog: the Update button opens the store page
 * and the Later button does nothing. The prompt is throttled by comparing the lastCheckTime given
 * at construction, in seconds, with the stored updateCheckDate. After showing the dialog it writes
 * null under that key.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AlertDialog;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.sync.AppPrefs;

import java.util.Date;

public final class AppUpdateListener implements OnSuccessListener {
public final BaseActivity activity;
public final long lastCheckTime;
public AppUpdateListener(BaseActivity activity, long lastCheckTime) {
this.activity = activity;
this.lastCheckTime = lastCheckTime;
}

/**
 * Receives the check's result, cast to AppUpdateInfo; nothing happens unless updateAvailability is
 * UPDATE_AVAILABLE.
 */
@Override public final void onSuccess(Object o) {
AppUpdateInfo appUpdateInfo = (AppUpdateInfo)o;

boolean updateAllowed = false;
if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

Integer appUpdateType = AppUpdateType.IMMEDIATE;
Boolean allowAssetPackDeletion = Boolean.FALSE;
String missing = "";
if (appUpdateType == null) {
missing = missing.concat(" appUpdateType");
}
if (allowAssetPackDeletion == null) {
missing = missing.concat(" allowAssetPackDeletion");
}
if (!missing.isEmpty()) {
throw new IllegalStateException("Missing required properties:" + missing);
}
// The type here is always IMMEDIATE, so the IMMEDIATE branch below is the one that sets
// updateAllowed.
AppUpdateOptions appUpdateOptions = AppUpdateOptions.newBuilder(appUpdateType).setAllowAssetPackDeletion(false).build();
    if (appUpdateOptions.appUpdateType() == AppUpdateType.FLEXIBLE) {
updateAllowed = appUpdateInfo.isUpdateTypeAllowed(appUpdateOptions);
    } else if (appUpdateOptions.appUpdateType() == AppUpdateType.IMMEDIATE) {
updateAllowed = appUpdateInfo.isUpdateTypeAllowed(appUpdateOptions);
    }

    // No dialog is shown when the update type is not allowed.
    if (updateAllowed) {
// Prompt only when there is no stored check date or it is more than three days old.
final Date date = AppPrefs.getDate("updateCheckDate");
        // Example: a stored date of 1,000,000 seconds since the epoch prompts only when
        // lastCheckTime exceeds 1,259,200.
        if (date == null || lastCheckTime > date.getTime() / 1000 + 259200) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            final String displayName = TappedApp.userSession.getDisplayName();
            // Each setIcon call replaces the previous one, so the launcher icon set below is the
            // one shown.
            alertDialogBuilder.setIcon(R.drawable.ic_dialog_alert)
                    .setTitle("Update Available")
                    .setMessage(String.format("A new version of %s is available.", displayName))
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton("Update…", new MarketOpenListener(activity))
                    .setNegativeButton("Later", new LaterListener(activity));
            final Dialog d = alertDialogBuilder.create();
            d.setCanceledOnTouchOutside(false);
            d.show();
            // The background is replaced with a transparent drawable only after show, on the
            // window of the created dialog.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            AppPrefs.putDate("updateCheckDate", null);
        }
    }
}
    return;
}
}
