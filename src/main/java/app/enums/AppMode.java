package app.enums;

/**
 * The resort the app is built for. R.string.app_enum names one ResortID; its number (ordinal + 1)
 * is TappedApp.resortId, and the feed parsers switch on getMode of it.
 */
public final class AppMode {
	public enum ResortID {
		RESORT_1, RESORT_2, RESORT_3, RESORT_4, RESORT_5, RESORT_6, POWDERHORN, RESORT_8, RESORT_9,
		RESORT_10, RESORT_11, RESORT_12, RESORT_13, RESORT_14, RESORT_15, RESORT_16, RESORT_17,
		RESORT_18, RESORT_19, RESORT_20, RESORT_21, RESORT_22, RESORT_23, RESORT_24, RESORT_25,
		RESORT_26
	}

	/** The resort number of a ResortID name: its ordinal + 1. */
	public static int resortNumber(String name) {
		return ResortID.valueOf(name).ordinal() + 1;
	}

	/** The feed format of a resort: the format numbers are the resort numbers. */
	public static int getMode(int resortId) {
		return resortId;
	}
}
