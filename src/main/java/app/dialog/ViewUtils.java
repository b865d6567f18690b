package app.dialog;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.JsonArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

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
     * The text of an asset file, or "" when it cannot be read.
     */
    public static String readAsset(String name) {
        try (InputStream in = TappedApp.appContext.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Writes content to a file of that name in the cache and returns the FileProvider URI other
     * apps can read it through, or null when the file cannot be written.
     */
    public static Uri writeSharedFile(String name, String content) {
        File file = new File(TappedApp.appContext.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return FileProvider.getUriForFile(TappedApp.appContext, TappedApp.packageName, file);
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
}
