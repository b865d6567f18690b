/*
 * Shows a non-cancelable alert dialog whose title, message, up to two button labels and the local
 * broadcast action fired by each button all come from extras of the launching intent. A newer
 * intent to the same instance replaces the dialog in place. A local broadcast of dismissAction, or
 * either button, clears the static dialogVisible flag and finishes the activity, and onDestroy
 * then unregisters the receiver and dismisses the dialog.
 */
package com.welriria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

public class MessageDialogController extends AppCompatActivity {
    /**
     * Any broadcast with this action sent through the app's local broadcast manager closes the
     * activity.
     */
    public static final String dismissAction = TappedApp.packageName + ".dismiss";

    /**
     * Static, so it is shared by every instance and readable without one; it is set just before
     * the dialog is shown and cleared by either button or the dismiss broadcast.
     */
    public static boolean dialogVisible;
    public AlertDialog dialog;
    public final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            dialogVisible = false;
            finish();
        }
    };

    /**
     * A button is added only when its label extra is present, and its broadcast extra is read only
     * then. Since the dialog is not cancelable, one built with neither label can be closed only by
     * the dismiss broadcast.
     */
    public final void showDialog(Intent showIntent) {
        final String broadcast1, broadcast2;
        final String button1 = showIntent.getStringExtra("button1");
        final String button2 = showIntent.getStringExtra("button2");
        // Dropping the previous dialog keeps a repeat intent from stacking a second dialog over
        // the first.
        if (dialog != null) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setTitle(showIntent.getStringExtra("title"));
        builder.setMessage(showIntent.getStringExtra("message"));
        if (button1 != null) {
            broadcast1 = showIntent.getStringExtra("broadcast1");
            builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogVisible = false;
                    // The activity finishes first, then the configured action is broadcast; with
                    // no broadcast1 extra the button only closes the dialog.
                    finish();
                    if (broadcast1 != null) {
                        TappedApp.broadcastAction(broadcast1);
                    }
                }
            });
        }
        if (button2 != null) {
            broadcast2 = showIntent.getStringExtra("broadcast2");
            builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogVisible = false;
                    finish();
                    if (broadcast2 != null) {
                        TappedApp.broadcastAction(broadcast2);
                    }
                }
            });
        }

        dialog = builder.create();
        dialogVisible = true;
        dialog.show();
        // ColorDrawable(0) is fully transparent ARGB, so the window behind the themed dialog
        // content draws no background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);
        Intent intent = getIntent();
        showDialog(intent);
        IntentFilter dismissFilter = new IntentFilter();
        dismissFilter.addAction(dismissAction);
        // Paired with the unregister call in onDestroy.
        TappedApp.localBroadcastManager.registerReceiver(dismissReceiver, dismissFilter);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showDialog(intent);
    }

    @Override
    public void onDestroy() {
        TappedApp.localBroadcastManager.unregisterReceiver(dismissReceiver);
        // Closing the dialog here keeps its window from outliving the activity.
        dialog.dismiss();
        super.onDestroy();
    }
}
