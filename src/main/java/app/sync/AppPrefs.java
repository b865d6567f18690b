/*
 * Static wrapper around the app's default SharedPreferences. Typed getters apply per-key defaults,
 * and every setter commits its change with apply(). Structured config is stored as XML plist text:
 * importPlist seeds a key once from a bundled plist through savePlist, and readPlist parses the
 * text back. Dates are usually stored as epoch millisecond longs, but clearStaleKeys writes two
 * check dates as int seconds, which getDate also accepts. clearStaleKeys resets every preference
 * except a fixed keep list.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.JsonArray;
import app.codec.PlistParser;

import app.util.DataUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class AppPrefs {
   /**
    * Initialized when the class first loads, so TappedApp.appContext must already be set before
    * any AppPrefs member is first used.
    */
   public static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TappedApp.appContext);

   public static boolean getBoolean(String key) {
      // Only these four keys default to true when unset; every other key defaults to false.
      boolean defVal = key.equals("showClosed") ||
         key.equals("showGroomed") ||
         key.equals("showClosedLifts") ||
         key.equals("showContacts");
      return prefs.getBoolean(key, defVal);
   }

   public static int getInt(String key) {
      // An unset seasonYear reads as 1, an unset leadSpanMode as 3, and any other unset key as 0.
      int defval = key.equals("seasonYear") ? 1 : (key.equals("leadSpanMode") ? 3 : 0);
      return prefs.getInt(key, defval);
   }

   public static int getIntFromString(String key) {
      // Expects the value stored as a numeric string, as putIntAsString writes it. An unset key
      // reads as "0", and a non-numeric string makes parseInt throw NumberFormatException.
      String result = prefs.getString(key, "0");
      return Integer.parseInt(result);
   }

   public static boolean getBooleanFromString(String key) {
      // Any nonzero number means true, so "0" or an unset key gives false and "2" gives true.
      int value = getIntFromString(key);
      return value != 0;
   }

   public static long getRefreshInterval(String key) {
      // These defaults apply only while the key is unset. Lifts get 600000; events, deals and
      // unknown keys get 60*60000 = 3,600,000; photos get 720*60000 = 43,200,000; cams get 900000.
      // Conditions and trails take their managers' constants.
      long defVal;
      if(key.equals("pref_refreshConditions")) {
         defVal = WeatherManager.defaultRefreshInterval;
      } else if(key.equals("pref_refreshLifts")) {
         defVal = 600000;
      } else if(key.equals("pref_refreshEvents") || key.equals("pref_refreshDeals")) {
         defVal = 60*60000;
      } else if(key.equals("pref_refreshPhotos")) {
         defVal = 720*60000;
      } else if(key.equals("pref_refreshTrails")) {
         defVal = TrailManager.defaultRefreshInterval;
      } else if(key.equals("pref_refreshCams")) {
         defVal = 900000;
      } else {
         defVal = 60*60000;
      }
      return prefs.getLong(key, defVal);
   }

   public static Date getDate(String key) {
      if(prefs.contains(key)) {
         try {
            // getLong throws ClassCastException when the key holds an int, such as seasonCheckDate
            // written by clearStaleKeys. The catch lets the int-seconds read below handle that
            // case.
            return new Date(prefs.getLong(key, 0L));
         } catch(Exception ex) {
         }
         // Falls back to an int value holding seconds
         return new Date(prefs.getInt(key, 0) * 1000L);
      }
      // Null means the key was never written.
      return null;
   }

   public static void putBoolean(String key, boolean value) {
      prefs.edit().putBoolean(key, value).apply();
   }

   public static void remove(String key) {
      prefs.edit().remove(key).apply();
   }

   public static boolean contains(String key) {
      return prefs.contains(key);
   }

   public static void putString(String key, String value) {
      prefs.edit().putString(key, value).apply();
   }

   public static void putInt(String key, int value) {
      prefs.edit().putInt(key, value).apply();
   }

   public static void putIntAsString(String key, int value) {
      prefs.edit().putString(key, Integer.toString(value)).apply();
   }

   public static void putRefreshInterval(String key, long value) {
      SharedPreferences.Editor editor = prefs.edit();
      // A negative value asks for the key's default instead. The listed keys map to the same
      // numbers getRefreshInterval uses, and any other key keeps the negative value as given.
      if(value < 0) {
         if (key.equals("pref_refreshConditions")) {
            value = WeatherManager.defaultRefreshInterval;
         } else if(key.equals("pref_refreshLifts")) {
            value = 600000;
         } else if(key.equals("pref_refreshEvents") || key.equals("pref_refreshDeals")) {
            value = 60*60000;
         } else if(key.equals("pref_refreshPhotos")) {
            value = 720*60000;
         } else if(key.equals("pref_refreshTrails")) {
            value = TrailManager.defaultRefreshInterval;
         } else if(key.equals("pref_refreshCams")) {
            value = 900000;
         } else if(key.equals("pref_refershActivities")) {
            value = 60*60000;
         }
      }
      editor.putLong(key, value);
      editor.apply();
   }

   public static void putDate(String key, Date value) {
      // A null date stores the current time, so this call always leaves the key set.
      long time = value != null ? value.getTime() : System.currentTimeMillis();
      prefs.edit().putLong(key, time).apply();
   }

   public static void importPlist(String userKey, String file) {
      // Runs only when the key is absent, so a copy that is already saved is never replaced by the
      // bundled file. The loaded root must be an array, and its first element is what gets stored.
      if (!contains(userKey)) {
         ConfigValue config = ((JsonArray) ConfigLoader.loadPlist(null, file)).objectAt(0);
         savePlist(userKey, config);
      }
   }

   public static void savePlist(String key, ConfigValue config) {
      // Wraps the value's own serialization (appendTo at indent 0) in the XML declaration, the
      // plist DOCTYPE and the root element. It then stores the whole document as one string that
      // readPlist can parse back.
      StringBuilder s = new StringBuilder();
      s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      String nl = ConfigValue.NEWLINE;
      DataUtil.appendAll(s, nl,
         "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">", nl,
         "<plist version=\"1.0\">");
      s.append(nl);
      config.appendTo(s, 0);
      s.append(nl);
      s.append("</plist>");
      putString(key, s.toString());
   }

   public static String getString(String key) {
      return prefs.getString(key, null);
   }

   public static ConfigValue readPlist(String key) {
      // Any failure returns null rather than throwing. This covers an unset key (the null string
      // fails at getBytes) and malformed text.
      try {
         String str = getString(key);
         ConfigValue v = PlistParser.parse(str.getBytes());
         return v;
      } catch (Exception ex) {
         return null;
      }
   }

   // Removes every preference not in the keep list and deletes cached plist files
   public static void clearStaleKeys() {
      List<String> keepKeys = Arrays.asList("versionNumber", "prefsPatchLevel",
         "pref_season",
         "pref_units", "pref_suspend", "pref_analytics", "pref_stoplogs",
         "cloudFirstRun",
         "pref_useCloud", "configurationDictionary", "configurationValidDate",
         "gProfile",
         "didRate", "declinedToRate", "providedEmail",
         "popupDictionary", "tileDictionary", "notificationStatus",
         "notificationCheckDate", "backGroundLocCheckDate",
         "firebaseID", "leadPendingAction", "leaderConsentOK",
         "leaderboardHideName",
         "pagesDate",
         "stravaData", "stravaWinterType",
         "android.permission.ACCESS_FINE_LOCATION",
         "android.permission.ACCESS_BACKGROUND_LOCATION",
         "android.permission.READ_CONTACTS", "localPushState");

      // Each key outside the list is removed with its own apply(). Matching is exact string
      // equality.
      Set<String> allKeys = prefs.getAll().keySet();
      for (String key : allKeys) {
         if (!keepKeys.contains(key)) {
            prefs.edit().remove(key).apply();
         }
      }
      ConfigLoader.deleteFile("CamsList.plist");
      ConfigLoader.deleteFile("ContactsRoot.plist");
      ConfigLoader.deleteFile("Golf.plist");
      // Both dates are written as int seconds since the epoch. reviewCheckDate is set 259200 s (3
      // days) before now. getDate reads both through its int fallback.
      putInt("seasonCheckDate", (int) (System.currentTimeMillis() / 1000));
      putInt("reviewCheckDate", ((int) (System.currentTimeMillis() / 1000)) - 259200);
   }
}
