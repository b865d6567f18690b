package app.sync;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.geo.Coordinate;
import app.geo.MapPosition;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The user's session with the resort's configuration (TappedApp.userSession): the bundled main
 * configuration with the downloaded one laid over it, and what the app derives from it: season,
 * colours, resort identity and units.
 */
public class AppSettings {
    /** Set when the app runs a new version for the first time. */
    public static boolean isNewVersion;

    /** The main configuration. */
    public final JsonObject config;
    /** The resort's settings (season end date, expired page, features). */
    public final JsonObject settings;
    /** The resort's account data (masterID, baseName). */
    public final JsonObject resortData;

    public boolean isSummer;
    public boolean tablet, isLimited, trackingDisabled, southernHemisphere, showSeasonName, calendarYearSeasons;
    public int currentSeasonYear, seasonStartMonth, seasonLengthDays;
    public Date seasonStart, seasonEnd;
    public double scale, metersPerDegreeLongitude;
    public int themeColor, primaryColor, toolbarColor, tintColor, menuIconColor, textColor, defaultColor;

    public AppSettings() {
        config = (JsonObject) ConfigLoader.loadPlist(null, "Configuration");
        // the downloaded configuration, kept by TappedApp, overrides the bundled keys
        for (String key : TappedApp.configuration.keys())
            config.put(key, TappedApp.configuration.get(key));
        settings = dictionary(config, "settings");
        resortData = dictionary(config, "resortData");
        tablet = TappedApp.isTablet;
        isLimited = settings.getBoolean("isLimited");
        trackingDisabled = settings.getBoolean("trackingDisabled");
        southernHemisphere = config.getDouble("latitude") < 0;
        showSeasonName = config.getBoolean("showSeasonName");
        calendarYearSeasons = config.getBoolean("calendarYearSeasons");
        scale = config.containsKey("scale") ? config.getDouble("scale") : 1.0;
        metersPerDegreeLongitude = 111111.0 * Math.cos(Math.toRadians(config.getDouble("latitude")));
        themeColor = color("themeColor", 0xFF1E5AA0);
        primaryColor = color("primaryColor", themeColor);
        toolbarColor = color("toolbarColor", primaryColor);
        tintColor = color("tintColor", themeColor);
        menuIconColor = color("menuIconColor", Color.WHITE);
        textColor = color("textColor", Color.BLACK);
        defaultColor = color("defaultColor", themeColor);
        setSeason(AppPrefs.getBooleanFromString("pref_season"));
    }

    private static JsonObject dictionary(JsonObject parent, String key) {
        ConfigValue value = parent.get(key);
        return value instanceof JsonObject ? (JsonObject) value : new JsonObject();
    }

    private int color(String key, int fallback) {
        String text = config.getString(key);
        return text != null ? ConfigLoader.parseColor(text) : fallback;
    }

    /**
     * Switches between the winter season and the summer one, and works out the current season's
     * year and dates from "seasonDates" (index 0 winter, 1 summer: startMonth and endMonth, 1 to 12).
     */
    public void setSeason(boolean summer) {
        isSummer = summer;
        JsonObject dates = seasonDates(summer);
        int startMonth = dates.getInt("startMonth"), endMonth = dates.getInt("endMonth");
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        int year = now.get(Calendar.YEAR);
        // a season that ends in an earlier month than it starts spans two years; before its
        // start month it is still the season that began last year
        boolean spans = endMonth < startMonth;
        currentSeasonYear = (spans && month <= endMonth) || (!spans && month < startMonth) ? year - 1 : year;
        seasonStartMonth = startMonth - 1;
        seasonStart = ConfigLoader.makeDate(1, startMonth, currentSeasonYear);
        seasonEnd = ConfigLoader.makeDate(0, endMonth + 1, spans ? currentSeasonYear + 1 : currentSeasonYear);
        seasonLengthDays = (int) ((seasonEnd.getTime() - seasonStart.getTime()) / 86400000L) + 1;
    }

    private JsonObject seasonDates(boolean summer) {
        ConfigValue list = config.get("seasonDates");
        if (list instanceof JsonArray && ((JsonArray) list).size() > (summer ? 1 : 0))
            return (JsonObject) ((JsonArray) list).get(summer ? 1 : 0);
        JsonObject dates = new JsonObject();
        dates.set("startMonth", summer ? 6 : 11);
        dates.set("endMonth", summer ? 9 : 4);
        return dates;
    }

    /** Whether today lies in the summer season, counting the given days of margin before it. */
    public boolean isSummerSeason(int marginDays) {
        JsonObject dates = seasonDates(true);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, marginDays);
        int month = day.get(Calendar.MONTH) + 1;
        return month >= dates.getInt("startMonth") && month <= dates.getInt("endMonth");
    }

    public String getResortId() {
        return config.getString("resortKey");
    }

    public String getDisplayName() {
        String name = config.getString("displayName");
        return name != null ? name : TappedApp.appName;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The help page is per language, e.g. help/en.html: the file the main menu checks for. */
    public String getHelpFileName() {
        return getLanguage();
    }

    public String getPrivacyHtml() {
        return config.getString("privacyHtml");
    }

    public String getMapsUrl() {
        return config.getString("mapsURL");
    }

    public String getDynamicUrl() {
        return config.getString("dynamicURL");
    }

    public JsonArray getMaps() {
        return (JsonArray) config.get(isSummer && config.containsKey("maps_summer") ? "maps_summer" : "maps");
    }

    public Typeface getTypeface() {
        String font = config.getString("fontName");
        return font == null ? null : ConfigLoader.typeface(font);
    }

    /**
     * The pixel point of a coordinate on trail map mapIndex: each map gives the degrees of its top
     * left corner ("north", "west"), its pixels per meter ("hPixelsPerMeter"), its turn from north
     * ("northRotation", degrees) and its size. A zero x or y means the point is off that map.
     */
    public PointF pointFor(Coordinate c, int mapIndex) {
        JsonArray maps = getMaps();
        if (maps == null || mapIndex < 0 || mapIndex >= maps.size())
            return new PointF();
        JsonObject map = (JsonObject) maps.get(mapIndex);
        double east = (c.longitude - map.getDouble("west")) * metersPerDegreeLongitude;
        double south = (map.getDouble("north") - c.latitude) * 111111.0;
        double turn = Math.toRadians(map.getDouble("northRotation"));
        double ppm = map.getDouble("hPixelsPerMeter");
        float x = (float) ((east * Math.cos(turn) - south * Math.sin(turn)) * ppm);
        float y = (float) ((east * Math.sin(turn) + south * Math.cos(turn)) * ppm);
        if (x <= 0 || y <= 0 || x >= map.getDouble("width") || y >= map.getDouble("height"))
            return new PointF();
        return new PointF(x, y);
    }

    /** The first trail map that shows the coordinate, with its point there. */
    public MapPosition locate(Coordinate c) {
        JsonArray maps = getMaps();
        for (int i = 0; maps != null && i < maps.size(); i++) {
            PointF p = pointFor(c, i);
            if (p.x != 0 && p.y != 0)
                return new MapPosition(i, p);
        }
        return new MapPosition();
    }

    /** The terrain image's map, from the resort data's terrain keys. */
    public MapProjection.Viewport getViewport(JsonObject config) {
        return new MapProjection.Viewport(config);
    }

    /** The pixel of a coordinate on the terrain image. */
    public PointF project(Coordinate c, MapProjection.Viewport viewport) {
        return viewport.project(c);
    }
}
