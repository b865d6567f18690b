package app.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;

import androidx.core.content.FileProvider;

import com.welriria.app.TappedApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.codec.ConfigValue;
import app.codec.DataNumber;
import app.codec.DataString;
import app.codec.DateValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.codec.PlistParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads and stores the configuration's property lists (bundled in assets, or files the app keeps),
 * converts them from and to JSON, and holds the shared date, colour and unit helpers.
 */
public class ConfigLoader {
    /** Metric units (the "pref_units" preference). */
    public static boolean metricUnits;
    /** Put before the HTML of a page shown in a web view: the page's base style. */
    public static final String htmlPrefix = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>body{font-family:sans-serif;margin:12px}</style></head><body>";
    public static final Pattern emailPattern = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /** How long, in ms, a recorded check holds off the next fetch; 0 fetches at once. */
    static long refreshTime;

    private ConfigLoader() {
    }

    /**
     * The property list with the given name: from the app's assets ("NAME.plist") when dir is null,
     * else the file of that name in dir. Null when it is missing or malformed.
     */
    public static ConfigValue loadPlist(File dir, String name) {
        try {
            if (dir == null)
                return PlistParser.parse(readAll(TappedApp.appContext.getAssets().open(name.contains(".") ? name : name + ".plist")));
            File file = new File(dir, name);
            return file.exists() ? PlistParser.parse(readAll(new FileInputStream(file))) : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /** Writes a property list to the app's files, in the XML form. */
    public static boolean writePlist(String name, ConfigValue value) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(ConfigValue.NEWLINE)
                .append("<plist version=\"1.0\">").append(ConfigValue.NEWLINE);
        value.appendTo(s, 0);
        s.append(ConfigValue.NEWLINE).append("</plist>");
        try (FileOutputStream out = new FileOutputStream(new File(TappedApp.filesDir, name))) {
            out.write(s.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static boolean deleteFile(String name) {
        return new File(TappedApp.filesDir, name).delete();
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The text of an asset file, or null when there is none. */
    public static String readAsset(String name) {
        try {
            return new String(readAll(TappedApp.appContext.getAssets().open(name)), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }

    /** The binary form of a value, for a Bundle. */
    public static byte[] serialize(ConfigValue value) {
        try {
            return PlistParser.toBinary(value);
        } catch (IOException ex) {
            return null;
        }
    }

    public static ConfigValue deserialize(byte[] data) {
        try {
            return data == null ? null : PlistParser.parse(data);
        } catch (IOException ex) {
            return null;
        }
    }

    /** Whether the text is a JSON object or array rather than a property list. */
    public static boolean isJson(String text) {
        String t = text == null ? "" : text.trim();
        return t.startsWith("{") || t.startsWith("[");
    }

    /** A JSON or property-list text as a value; null when it is neither. */
    public static ConfigValue parse(String text) {
        if (text == null)
            return null;
        if (isJson(text))
            return parseJson(text);
        try {
            return PlistParser.parse(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            return null;
        }
    }

    /** A JSON text as a value; null when it is malformed. */
    public static ConfigValue parseJson(String json) {
        try {
            return fromJson(new JSONTokener(json).nextValue());
        } catch (JSONException | RuntimeException ex) {
            return null;
        }
    }

    private static ConfigValue fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JsonObject dict = new JsonObject();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                ConfigValue value = fromJson(object.get(key));
                if (value != null)
                    dict.put(key, value);
            }
            return dict;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            JsonArray list = new JsonArray(array.length());
            for (int i = 0; i < array.length(); i++) {
                ConfigValue value = fromJson(array.get(i));
                if (value != null)
                    list.list.add(value);
            }
            return list;
        }
        if (json instanceof Boolean)
            return new DataNumber((Boolean) json);
        if (json instanceof Integer || json instanceof Long)
            return new DataNumber(((Number) json).longValue());
        if (json instanceof Number)
            return new DataNumber(((Number) json).doubleValue());
        if (json instanceof String)
            return new DataString((String) json);
        return null; // JSON null
    }

    /** The JSON text of a value; null for a null value. Dates become ISO 8601 strings. */
    public static String toJson(ConfigValue value) {
        try {
            return value == null ? null : String.valueOf(toJsonValue(value));
        } catch (JSONException ex) {
            return null;
        }
    }

    private static Object toJsonValue(ConfigValue value) throws JSONException {
        if (value instanceof JsonObject) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, ConfigValue> e : ((JsonObject) value).map.entrySet())
                object.put(e.getKey(), toJsonValue(e.getValue()));
            return object;
        }
        if (value instanceof JsonArray) {
            JSONArray array = new JSONArray();
            for (ConfigValue v : ((JsonArray) value).list)
                array.put(toJsonValue(v));
            return array;
        }
        if (value instanceof DataNumber) {
            DataNumber n = (DataNumber) value;
            return n.type == DataNumber.BOOLEAN ? (Object) n.asBoolean()
                    : n.type == DataNumber.INTEGER ? (Object) n.longValue : (Object) n.value;
        }
        if (value instanceof DateValue)
            return DateValue.isoFormat().format(((DateValue) value).date);
        return value.toString();
    }

    /** Whether the date falls on the same day as ref (today when ref is null). */
    public static boolean isCurrent(Date ref, Date date) {
        if (date == null)
            return false;
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        if (ref != null)
            a.setTime(ref);
        b.setTime(date);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Whether a check recorded at date still holds off the next one at ref (now when null). */
    public static boolean isStale(Date ref, Date date) {
        long now = ref != null ? ref.getTime() : System.currentTimeMillis();
        return date != null && now - date.getTime() < refreshTime;
    }

    public static void setRefreshTime(long time) {
        refreshTime = time;
    }

    /** The date of a day of a month (1 to 12; day 0 is the last day of the month before). */
    public static Date makeDate(int day, int month, int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** A colour as "#RRGGBB", "#AARRGGBB", "RRGGBB" or "r,g,b[,a]" (0-255 each). */
    public static int parseColor(String text) {
        String t = text.trim();
        if (t.contains(",")) {
            String[] p = t.split(",");
            int a = p.length > 3 ? Integer.parseInt(p[3].trim()) : 255;
            return Color.argb(a, Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
        }
        return Color.parseColor(t.startsWith("#") ? t : "#" + t);
    }

    /** The font of the given asset name (fonts/NAME.ttf), or the default one. */
    public static Typeface typeface(String name) {
        if (name == null)
            return Typeface.DEFAULT;
        try {
            return Typeface.createFromAsset(TappedApp.appContext.getAssets(), "fonts/" + name + ".ttf");
        } catch (RuntimeException ex) {
            return Typeface.create(name, Typeface.NORMAL);
        }
    }

    /**
     * Writes content to a file of that name in the cache and returns the FileProvider URI other
     * apps can read it through, or null when the file cannot be written.
     */
    public static Uri writeTempFile(String name, String content) {
        File file = new File(TappedApp.appContext.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return FileProvider.getUriForFile(TappedApp.appContext, TappedApp.packageName, file);
    }

    /** Keeps a bitmap in the app's files under name, where getBitmap finds it. */
    public static void saveBitmap(String name, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(new File(TappedApp.filesDir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ex) {
            Log.e("ConfigLoader", "bitmap not saved", ex);
        }
    }

    /** The bitmap saveBitmap kept under name, or null. */
    public static Bitmap getBitmap(String name) {
        return BitmapFactory.decodeFile(new File(TappedApp.filesDir, name + ".png").getPath());
    }

    /** A point written as "{x, y}", "x,y", [x, y] or {x:, y:}; (0, 0) when there is none. */
    public static PointF toPointF(ConfigValue value) {
        if (value instanceof JsonArray && ((JsonArray) value).size() >= 2)
            return new PointF((float) ((DataNumber) ((JsonArray) value).get(0)).value, (float) ((DataNumber) ((JsonArray) value).get(1)).value);
        if (value instanceof JsonObject)
            return new PointF(((JsonObject) value).getFloat("x"), ((JsonObject) value).getFloat("y"));
        if (value != null) {
            String[] xy = value.toString().replaceAll("[{}\\s]", "").split(",");
            if (xy.length == 2)
                return new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        }
        return new PointF();
    }

    /** The distance from p to the segment from a to b. */
    public static double distanceToSegment(PointF a, PointF b, PointF p) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    /** Tells the user something went wrong, in a short message over the screen. */
    public static void showMessage(String message) {
        TappedApp.showToast(message, Gravity.CENTER);
    }

    /**
     * A length in meters (in feet when metric is false), shown in meters or feet as the user
     * chose: "1,234 m", "4,049 ft".
     */
    public static String formatLength(float length, boolean metric) {
        double meters = metric ? length : length * 0.3048;
        return metricUnits ? String.format(Locale.US, "%,d m", Math.round(meters))
                : String.format(Locale.US, "%,d ft", Math.round(meters / 0.3048));
    }

    /** A distance in km (in miles when metric is false), shown in km or miles: "5.4 km". */
    public static String formatDistance(float distance, boolean metric) {
        double km = metric ? distance : distance * 1.609344;
        return metricUnits ? String.format(Locale.US, "%.1f km", km) : String.format(Locale.US, "%.1f mi", km / 1.609344);
    }

    /** A count given as text ("12.0" shows "12"); the text itself when it is no number. */
    public static String formatCount(String count) {
        try {
            return String.format(Locale.US, "%,d", Math.round(Double.parseDouble(count.trim())));
        } catch (NumberFormatException ex) {
            return count;
        }
    }

    /** Initials of a name, one group each: the first and the last capitalised word ("Ann Lee Smith" gives A, S). */
    public static final Pattern initialsPattern = Pattern.compile("^(\\p{Lu})\\S*(?:\\s+.*)?\\s+(\\p{Lu})\\S*$");
    /** The fallback: the first letter of the first and of the last word, of any case ("jan van dijk" gives j, d). */
    public static final Pattern initialsPatternEuro = Pattern.compile("^(\\p{L})\\S*(?:\\s+.*)?\\s+(\\p{L})\\S*$");
    /** The title with the date and time, e.g. "Lifts, Dec 16 7:45 AM". */
    public static String titleWithDate(Date date, String title) {
        return String.format("%s, %s", title, new SimpleDateFormat("MMM d h:mm a", Locale.US).format(date));
    }

    /** A title from the content, with its HTML entities (such as &amp;amp;) decoded. */
    public static String formatTitle(String title) {
        return title == null ? null : Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /** A rectangle written "{{x, y}, {width, height}}"; null when the value is none. */
    public static RectF toRectF(ConfigValue value) {
        if (value == null)
            return null;
        String[] n = value.toString().replaceAll("[{}\\s]", "").split(",");
        float x = Float.parseFloat(n[0]), y = Float.parseFloat(n[1]);
        return new RectF(x, y, x + Float.parseFloat(n[2]), y + Float.parseFloat(n[3]));
    }

    /** The point as toPointF reads it back: "{x, y}". */
    public static ConfigValue fromPointF(PointF p) {
        return new DataString("{" + p.x + ", " + p.y + "}");
    }

    /** Enables or disables a control (a dialog's button). */
    public static void setViewEnabled(android.view.View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /** A speed in km/h (in mph when metric is false), shown in km/h or mph as the user chose: "36 km/h". */
    public static String formatSpeed(float speed, boolean metric) {
        double kmh = metric ? speed : speed * 1.609344;
        return metricUnits ? String.format(Locale.US, "%.0f km/h", kmh) : String.format(Locale.US, "%.0f mph", kmh / 1.609344);
    }

    /** A duration in seconds as minutes and seconds, with hours when it has any: "4:05", "1:02:09". */
    public static String formatDuration(double seconds) {
        long s = Math.round(seconds);
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** A duration in seconds in hours: "2.5 h". */
    public static String formatHours(double seconds) {
        return String.format(Locale.US, "%.1f h", seconds / 3600);
    }

    /** The numbers in a text, in order: "2-3.5 hours" gives 2 and 3.5. */
    public static float[] parseNumbers(String text) {
        Matcher m = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(text);
        float[] numbers = new float[0];
        while (m.find()) {
            numbers = Arrays.copyOf(numbers, numbers.length + 1);
            numbers[numbers.length - 1] = Float.parseFloat(m.group());
        }
        return numbers;
    }

    /** A distance given as text, in km (in miles when metric is false), shown as formatDistance does; the text when it has no number. */
    public static String formatMiles(String text, boolean metric) {
        float[] numbers = text == null ? new float[0] : parseNumbers(text);
        return numbers.length == 0 ? text : formatDistance(numbers[0], metric);
    }

    /** Makes sure the app's files folder, which holds the cache folder name, exists; the caller makes name itself. */
    public static File ensureCacheDir(String name) {
        TappedApp.filesDir.mkdirs();
        return new File(TappedApp.filesDir, name);
    }
}
