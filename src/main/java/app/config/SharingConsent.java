package app.config;

/**
 * The user's consent to sharing location through the session, kept with the session's stored
 * settings. Nothing is shared until it is granted.
 */
public class SharingConsent {
	public static final String KEY = "g.consent";

	public final ConfigStore settings;

	public SharingConsent(ConfigStore settings) {
		this.settings = settings;
	}

	public boolean isGranted() {
		return settings.configMap.getBoolean(KEY);
	}

	public void grant() {
		settings.configMap.putBoolean(KEY, true);
		settings.commitConfig();
	}

	public void decline() {
		settings.configMap.putBoolean(KEY, false);
		settings.commitConfig();
	}
}
