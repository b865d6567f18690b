package app.dialog;

import android.content.Intent;
import android.net.Uri;



import app.codec.ConfigValue;
import app.codec.JsonArray;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * View and file helpers shared by the screens: message intents, bundled text assets, files shared
 * with other apps through the FileProvider, and day comparisons.
 */
public class ViewUtils {

    /**
     * An SMS intent to the recipients in value: one number, or an array of numbers.
     */
    public static Intent smsIntent(ConfigValue value) {
        StringBuilder to = new StringBuilder();
        if (value instanceof JsonArray) {
            for (ConfigValue number : ((JsonArray) value).list) {
                if (to.length() > 0)
                    to.append(';');
                to.append(number.toString());
            }
        } else if (value != null) {
            to.append(value.toString());
        }
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
    }

    /**
     * Whether the time day (now when null) is before the end of the calendar day of date, that is
     * still on date's day or earlier; false when date is null.
     */
    public static boolean isBefore(Date day, Date date) {
        if (date == null)
            return false;
        Calendar end = Calendar.getInstance();
        end.setTime(date);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.DAY_OF_MONTH, 1);
        return (day != null ? day : new Date()).before(end.getTime());
    }

    /** Shared by the feeds that read times of day. */
    public static final GregorianCalendar calendar = new GregorianCalendar();

    /** Where marker starts in text, or -1. */
    public static int findIndex(String marker, String text) {
        return text.indexOf(marker);
    }

    /** The whole number in text, or 0 when there is none. */
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** Enables or disables a dialog button, dimming it while it is off. */
    public static void setButtonEnabled(android.widget.Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }
}
