/*
 * Stand-in for com.glympse.android.hal.GlympseService, the Android host (service) class of the
 * location-sharing service, which no registry serves. It holds only the member the app reads: the
 * session a running host service shares with the app. No host service runs here, so it stays null
 * and GlympseManager creates its own session (app.config.AppImpl).
 */
package com.glympse.android.hal;

import app.model.SharingSession;

public class GlympseService {
	/** The session shared by the running host service, or null. */
	public static SharingSession a;
}
