/*
 * Flips the stored season, loads it into the session, clears app data and recreates the activity.
 */
package app.dialog;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

import app.sync.AppPrefs;

/**
 * Switches the stored season preference and recreates the activity.
 */
public class SeasonToggleListener implements DialogInterface.OnClickListener {

public final BaseActivity activity;

public SeasonToggleListener(BaseActivity activity) {
this.activity = activity;
    }

@Override
public void onClick(DialogInterface dialog, int which) {
// 0 when summer is current, else 1; the next line reads it back as a boolean.
AppPrefs.putIntAsString("pref_season", TappedApp.userSession.isSummer ? 0 : 1);
TappedApp.userSession.setSeason(AppPrefs.getBooleanFromString("pref_season"));
TappedApp.clearAppData();
activity.recreate();
}
}
