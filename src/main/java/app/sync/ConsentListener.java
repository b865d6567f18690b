package app.sync;

import android.content.DialogInterface;

import com.welriria.app.GlympseManager;

import app.config.SharingConsent;

/** "I Consent" in the location-sharing privacy dialog: the consent is granted and kept. */
public class ConsentListener implements DialogInterface.OnClickListener {
    public final GlympseManager manager;
    public final SharingConsent consent;

    public ConsentListener(GlympseManager manager, SharingConsent consent) {
        this.manager = manager;
        this.consent = consent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        consent.grant();
    }
}
