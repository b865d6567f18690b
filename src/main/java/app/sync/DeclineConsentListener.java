package app.sync;

import android.content.DialogInterface;

import com.welriria.app.GlympseManager;

import app.config.SharingConsent;

/** "I Decline" in the location-sharing privacy dialog: the consent is withdrawn; nothing is shared. */
public class DeclineConsentListener implements DialogInterface.OnClickListener {
    public final GlympseManager manager;
    public final SharingConsent consent;

    public DeclineConsentListener(GlympseManager manager, SharingConsent consent) {
        this.manager = manager;
        this.consent = consent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        consent.decline();
        dialog.dismiss();
    }
}
