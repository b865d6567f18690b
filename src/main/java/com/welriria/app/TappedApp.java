/*
 * Holds process-wide state in static fields and gives the rest of the app static helpers for local
 * broadcasts, drawable lookup, notifications, dialogs, toasts, a loading spinner and string
 * lookup. onCreate fills those fields in a set order: display metrics, connectivity, resort
 * number, feature flags, preference defaults, the notification channel, the HTTP client, the
 * stored configuration and user settings. It also registers the instance as the process lifecycle
 * observer and an ActivityTracker for per-activity callbacks. onStart and onStop react to the
 * whole app entering or leaving the foreground by refreshing config, weather, cameras, notices and
 * location state, while ActivityTracker keeps currentActivity current and handles deep links on
 * resume. The static helpers dereference fields such as appContext, localBroadcastManager,
 * userSession and analytics, so they need onCreate to have run first.
 */
package com.welriria.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.enums.AppMode;

import com.google.ar.core.ArCoreApk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welriria.POWDERHORN.R;
import com.welriria.activity.EmptyViewController;
import com.welriria.activity.MessageDialogController;

import app.codec.JsonObject;
import app.codec.PlistParser;
import app.dialog.BaseActivity;
import app.leaderboard.AccessDialog;
import app.leaderboard.OnboardingDialog;
import app.leaderboard.SpinnerFragment;
import app.sync.AppPrefs;
import app.sync.AppSettings;
import app.sync.BannerManager;
import app.sync.CacheManager;
import app.sync.CamManager;
import app.sync.ConfigLoader;
import app.sync.ConfigResponseHandler;
import app.sync.ContentManager;
import app.sync.EventManager;
import app.sync.HttpManager;
import app.sync.LeaderboardManager;
import app.sync.LiftStatus;
import app.sync.LocationTracker;
import app.sync.LogRecorder;
import app.sync.NetworkOnRunnable;
import app.sync.NewsFeed;
import app.sync.NoticeManager;
import app.sync.NoticeResponseHandler;
import app.sync.ProfileManager;
import app.sync.PushRegisterCallback;
import app.sync.ResortCache;
import app.sync.SnowReport;
import app.sync.StravaUploader;
import app.sync.SyncConstants;
import app.sync.TagsCallback;
import app.sync.TicketManager;
import app.sync.TrackLogManager;
import app.sync.TrailReport;
import app.sync.WeatherManager;
import app.ticket.Ticket;
import app.ticket.TicketLoadHandler;
import app.util.FontHelper;

import okhttp3.CacheControl;
import okhttp3.Dispatcher;
import okhttp3.Request;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The platform creates one instance per process and calls its onCreate before any activity, so
 * every static field below is shared by all components and is set there.
 */
public class TappedApp extends Application implements DefaultLifecycleObserver {
    /**
     * isActive starts true and only onStop clears it in this class; hasStarted flips on the first
     * onActivityStarted; the feature flags come from resortId in onCreate and checkArSupport.
     */
    public static boolean isActive = true, hasStarted, hasSpecialFeature, isForeground,
            hasExtraFeature, hasGps, arSupported, hasLiftFeature, isTablet, sessionFlag, hasPendingUploads;
    /**
     * Volatile because the connectivity callback writes it from a thread other than the main
     * thread while UI code reads it.
     */
    public static volatile boolean isNetworkAvailable;
    public static FirebaseAnalytics analytics;
    /**
     * Parsed in onCreate from the "configurationDictionary" preference; falls back to an empty
     * JsonObject when missing or unparsable, so readers never see null after startup.
     */
    public static JsonObject configuration;
    public static ConnectivityManager connectivityManager;
    public static float density;
    /**
     * resortId is 1 only until onCreate maps the app_enum string resource through
     * AppMode.resortNumber; appVersionCode stays 0 if package info cannot be read.
     */
    public static int screenWidth, appVersionCode, resortId = 1;
    /**
     * Set and cleared by ActivityTracker; only BaseActivity instances are stored, and it is null
     * when the tracked activity has been destroyed.
     */
    public static BaseActivity currentActivity;
    public static Context appContext;
    public static AppSettings userSession;
    public static LogRecorder dataStore;
    public static LocalBroadcastManager localBroadcastManager;
    public static HttpManager httpClient;
    /**
     * Bound to the main looper, so runnables posted here, such as the AR re-check, run on the UI
     * thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Empty until onCreate reads the package, version and string resources; versionName becomes
     * "Unknown" if the package lookup fails.
     */
    public static String versionName = "", appName = "", urlScheme = "", packageName = "";
    public static File filesDir;

    /**
     * Non-null exactly while showSpinner has added a spinner fragment and not yet removed it.
     */
    public static Fragment spinnerFragment;

    /**
     * Default-network callback registered in onCreate; it keeps isNetworkAvailable in step with
     * the platform and runs NetworkOnRunnable on the UI thread when connectivity comes back.
     */
    public static final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // Testing the flag before setting it means the runnable fires only on a transition
            // from unavailable to available; further onAvailable calls while already available do
            // nothing, and with no current activity the transition is recorded without running it.
            if (!isNetworkAvailable) {
                Activity activity = currentActivity;
                if (activity != null) {
                    activity.runOnUiThread(new NetworkOnRunnable(this));
                }
            }
            isNetworkAvailable = true;
        }

        @Override
        public void onLost(Network network) {
            isNetworkAvailable = false;
        }
    };

    /**
     * Convenience form: index -1 and no tag.
     */
    public static void broadcastAction(String action) {
        broadcastWithTag(action, -1, null);
    }

    /**
     * "noteIndex" is always present; "noteTag" is added only for a non-null tag, so receivers
     * reading it get null otherwise.
     */
    public static void broadcastWithTag(String action, int index, Serializable tag) {
        Intent intent = new Intent(action);
        intent.putExtra("noteIndex", index);
        if (tag != null) {
            intent.putExtra("noteTag", tag);
        }
        sendBcMessage(intent);
    }

    /**
     * Unlike broadcastWithTag, no "noteIndex" extra is added here.
     */
    public static void broadcastWithParcelable(String action, Parcelable parcelable) {
        Intent intent = new Intent(action);
        intent.putExtra("noteTag", parcelable);
        sendBcMessage(intent);
    }

    /**
     * sendBroadcastSync dispatches to matching registered receivers on the calling thread before
     * returning, so receivers run inline with the sender.
     */
    private static void sendBcMessage(Intent message) {
        localBroadcastManager.sendBroadcastSync(message);
    }

    /**
     * Asks ARCore whether the device can run AR; while the answer is still being determined it
     * reschedules itself every 200 ms until a definite result arrives.
     */
    public static void checkArSupport() {
        ArCoreApk arCoreApi = ArCoreApk.getInstance();

        ArCoreApk.Availability availability = arCoreApi.checkAvailability(appContext);
        if (availability.isTransient()) {
            // Re-query at 5Hz while we check compatibility.
            mainHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            checkArSupport();
                        }
                    },
                    200);
        }
        // A transient state does not count as supported, so arSupported stays false until a later
        // re-check settles; an unsupported or unknown result also leaves it false.
        if (availability.isSupported()) {
            // A supported device still enables AR only for the listed resort numbers, e.g.
            // resortId 2 gives true and resortId 1 gives false.
            arSupported = resortId == 2 || resortId == 17 || resortId == 24 || resortId == 25 ||
                    resortId == 8 || resortId == 14 || resortId == 20 || resortId == 21 ||
                    resortId == 26 || resortId == 22 || resortId == 23 || resortId == 3 ||
                    resortId == 7 || resortId == 5 || resortId == 19 || resortId == 13;
        } else { // unsupported or unknown
            arSupported = false;
        }
    }

    /**
     * Returns null for ids of 0 or below, when decoding fails, or when the decode runs out of
     * memory.
     */
    public static Bitmap loadBitmap(int imageId) {
        Bitmap bitmap = null;

        if (imageId > 0) {
            try {
                bitmap = BitmapFactory.decodeResource(appContext.getResources(), imageId);
            } catch (OutOfMemoryError e) {
                // No bitmap when out of memory
            }
        }

        return bitmap;
    }

    public static Bitmap loadBitmapByName(String rsName) {
        // Looks the name up as a lowercase drawable; an unknown name gives id 0, which yields a
        // null bitmap.
        return loadBitmap(getDrawableId(rsName));
    }

    /**
     * A null name returns 0 without a lookup; getIdentifier also returns 0 when no drawable of
     * that name exists in this package.
     */
    public static int getDrawableId(String rsName) {
        return (rsName == null) ? 0 : appContext.getResources().getIdentifier(rsName.toLowerCase(),
                "drawable", packageName);
    }

    /**
     * True whenever the platform reports any active network; the connection state of that network
     * is not inspected.
     */
    public static boolean isNetworkConnected() {
        @SuppressLint("MissingPermission")
        NetworkInfo nwi = connectivityManager.getActiveNetworkInfo();
        return (nwi != null);
    }

    /**
     * Logs up to two analytics events: screen_view when screenName is given and select_content
     * when itemName is given; both null logs nothing.
     */
    public static void logAnalyticsEvents(String screenName, String itemName, String itemVariant) {
        Bundle params;

        if (screenName != null) {
            params = new Bundle();
            params.putString("screen_name", screenName);
            analytics.logEvent("screen_view", params);
        }

        if (itemName != null) {
            params = new Bundle();
            params.putString("item_name", itemName);
            if (itemVariant != null) {
                params.putString("item_variant", itemVariant);
            }
            analytics.logEvent("select_content", params);
        }
    }

    /**
     * Posts a high-priority, auto-cancelling notification; reusing an id replaces the earlier
     * notification with that id.
     */
    public static void showNotification(int id, String ticker, String title, String text, Intent intent) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
        // From Android O on, the ".tracking" channel created in onCreate is used; older versions
        // take no channel id.
        NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new NotificationCompat.Builder(appContext, ".tracking") : new NotificationCompat.Builder(appContext, (String) null);

        builder.setSmallIcon(R.drawable.ic_note);
        // loadBitmap can return null, in which case the notification simply has no large icon.
        builder.setLargeIcon(loadBitmap(R.mipmap.ic_launcher));
        builder.setColor(userSession.themeColor);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(ticker);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(3);
        builder.setAutoCancel(true); // android.app.Notification.FLAG_AUTO_CANCEL
        // With no intent, tapping opens EmptyViewController.
        if (intent == null)
            intent = new Intent(appContext, EmptyViewController.class);
        // The PendingIntent is one-shot and immutable and always uses request code 0.
        builder.setContentIntent(PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

        // Fire the notification
        manager.notify(id, builder.build());
    }

    /**
     * Does nothing without a current activity, e.g. while the app has no BaseActivity alive.
     */
    public static void showAlertDialog(int icon, String message, String title) {
        if (currentActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.DialogTheme);

            // The message argument becomes the dialog title, and the title argument, when
            // non-null, becomes the body text.
            builder.setTitle(message);
            builder.setCancelable(false);
            builder.setIcon((icon <= 0) ? R.drawable.ic_dialog_alert : icon);
            // Because the dialog is not cancelable, this OK button is the only way to dismiss it.
            DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
            builder.setPositiveButton("OK", emptyClickListener);
            if (title != null) {
                builder.setMessage(title);
            }
            Dialog dialog = builder.create();
            dialog.show();
            // Font styling is applied to the window of the dialog after it is shown.
            FontHelper.styleWindow(0, dialog.getWindow());
        }
    }

    public static void showToast(String message, int gravity) {
        // The text is wrapped in red, bold HTML and not escaped, so any markup inside message is
        // interpreted too.
        message = "<font color='#ff0000' size='+2'><b>" + message + "</b></font>";
        Toast toast = Toast.makeText(appContext, Html.fromHtml(message, 0), Toast.LENGTH_SHORT);
        // A gravity of 0 or less keeps the platform default position.
        if (gravity > 0) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }

    /**
     * Starts MessageDialogController from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK; SINGLE_TOP reuses an instance already on top.
     */
    public static void showMessageDialog(String title, String message, String button1, String button2,
                                         String broadcast1, String broadcast2) {
        Intent intent = new Intent(appContext, MessageDialogController.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (title != null) {
            intent.putExtra("title", title);
        }
        if (message != null) {
            intent.putExtra("message", message);
        }
        // button1 is always passed, even when null; the other extras are added only when non-null.
        intent.putExtra("button1", button1);
        if (button2 != null) {
            intent.putExtra("button2", button2);
        }
        if (broadcast1 != null) {
            intent.putExtra("broadcast1", broadcast1);
        }
        if (broadcast2 != null) {
            intent.putExtra("broadcast2", broadcast2);
        }
        appContext.startActivity(intent);
    }

    /**
     * Non-null text shows the spinner, null hides it; nothing happens without a current activity
     * or while the app is in the background.
     */
    public static void showSpinner(String spinnerText) {
        FragmentActivity currentFragActivity = currentActivity;

        if (currentFragActivity != null && isForeground) {
            FragmentManager fragManager = currentFragActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragManager.beginTransaction();

            if (spinnerText != null) {
                // If a spinner is already showing, the call is ignored and its text is not
                // updated.
                if (spinnerFragment == null) {
                    SpinnerFragment fragment = new SpinnerFragment();
                    Bundle args = new Bundle();
                    fragment.setArguments(args);
                    fragment.message = spinnerText;
                    spinnerFragment = fragment;
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction.add(R.id.spinnerContainer, spinnerFragment, "spinner");
                    transaction.commit();
                }
            } else if (spinnerFragment != null) {
                transaction.remove(spinnerFragment);
                transaction.commit();
                // Cleared only after the removal is committed, so the next show builds a fresh
                // fragment.
                spinnerFragment = null;
            }
        }
    }

    /**
     * Uses src.toString() as a string resource name; null or an empty name gives "", and a name
     * with no resource is returned unchanged, e.g. "welcome" with no such resource returns
     * "welcome".
     */
    public static String getLocalizedString(Object src) {
        String out = "", key;

        if (src != null) {
            key = src.toString();
            if (!key.isEmpty()) {
                int resId = appContext.getResources().getIdentifier(key, "string", packageName);

                out = (resId != 0) ? appContext.getString(resId) : key;
            }
        }

        return out;
    }

    /**
     * Manifest-declared receiver that only logs boot-completed and package-replaced events.
     */
    public static class RestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Log.i("RTTappedApp", "Boot Completed");
            } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                Log.i("RTTappedApp", "Package Replaced");
            }
        }
    }

    /**
     * Resets cached network and content state: clears stale preference keys, cancels every pending
     * request, empties the HTTP cache, then reloads the managers' configuration and stamps the
     * season check time.
     */
    public static void clearAppData() {
        AppPrefs.clearStaleKeys();

        // Cancel all queued and running requests
        Dispatcher dispatcher = HttpManager.client.dispatcher();
        dispatcher.cancelAll();
        // Each entry keeps its request object under "connection"; only AsyncTask entries can be
        // cancelled here, with interruption allowed.
        for (HashMap<String, Object> map : httpClient.connections) {
            Object connection = map.get("connection");
            if (connection instanceof AsyncTask) {
                ((AsyncTask) connection).cancel(true);
            }
        }
        // The tracked list is replaced by a new empty one after cancelling, rather than cleared in
        // place.
        httpClient.connections = new ArrayList<>();
        // cache() is null when the OkHttp client has no cache, so the resulting exception is
        // caught and only logged.
        try {
            HttpManager.client.cache().evictAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The managers are reset and reloaded after the cache is evicted, so their reloads cannot
        // be served from stale cached responses.
        CacheManager.getInstance().clear();
        ContentManager.getInstance().reset();
        LiftStatus.getInstance().loadConfig();
        CamManager.getInstance().loadCams();
        CamManager.getInstance().refresh();
        TrackLogManager.INSTANCE.updateSeasons();
        ResortCache cache = ResortCache.instance;
        if (cache != null) {
            cache.clear();
        }
        int trailState = TrailReport.state;
        int eventState = EventManager.state;
        int newsState = NewsFeed.state;
        int unsetValue = SyncConstants.UNSET_VALUE;
        int snowState = SnowReport.state;
        LocationTracker.getInstance().setModes(31);
        // Stored as whole seconds since the epoch in an int preference.
        AppPrefs.putInt("seasonCheckDate", (int)(System.currentTimeMillis() / 1000L));
        ConfigLoader.setRefreshTime(0L);
    }

    /**
     * The process lifecycle reports resume when the first activity resumes, so location tracking
     * is enabled only while some activity is visible.
     */
    @Override
    public void onResume(LifecycleOwner owner) {
        RegionManager.getInstance().updateLocationTracking(true);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        Log.e("+++", "Being destroyed");
    }

    /**
     * Pause is reported after the last activity pauses, with the platform's short delay to absorb
     * configuration changes.
     */
    @Override
    public void onPause(LifecycleOwner owner) {
        RegionManager.getInstance().updateLocationTracking(false);
    }

    /**
     * Runs when the app as a whole comes to the foreground: it refreshes config when stale,
     * refreshes the managers, rolls over an outdated track, checks for notices and tells listeners
     * via ".appToForeground".
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        isForeground = true;
        // The configuration is refetched only when ConfigLoader.isCurrent rejects the stored
        // "configurationValidDate"; any failure building or queueing the request is only logged.
        if (!ConfigLoader.isCurrent(null, AppPrefs.getDate("configurationValidDate"))) {
            String url = userSession.config.getString("configurationURL");
            ConfigResponseHandler handler = new ConfigResponseHandler();

            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                // This mirrors what Request.Builder.cacheControl does: an empty value removes the
                // header and any other value sets it. FORCE_NETWORK yields a non-empty value, so
                // the header is always set and the cache is bypassed.
                String cacheControl = CacheControl.FORCE_NETWORK.toString();
                if (cacheControl.length() == 0) {
                    builder.removeHeader("Cache-Control");
                } else {
                    builder.header("Cache-Control", cacheControl);
                }
                Request request = builder.build();
                request.cacheControl();
                httpClient.enqueue(0, request, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        WeatherManager.getInstance().refresh(false);
        CamManager.getInstance().refresh();
        BannerManager.getInstance().showBanner();
        GlympseManager.getInstance().setSessionActive(true);
        LocationTracker tracker = LocationTracker.getInstance();
        tracker.saveTrack();
        // A saved track whose start time ConfigLoader no longer counts as current is reset, and
        // track log listeners are told.
        if (!ConfigLoader.isCurrent(null, tracker.trackStart)) {
            tracker.resetTrack(null);
            broadcastAction(TrackLogManager.logsUpdatedAction);
        }
        LocationTracker.getInstance().restoreGps();

        // Check for new notices
        NoticeManager notices = NoticeManager.getInstance();
        // A notice check runs only when the last check is stale, no check is in flight and a
        // network is present.
        if (!ConfigLoader.isCurrent(null, AppPrefs.getDate("lastNoticeCheck")) && !notices.isChecking
                && isNetworkConnected()) {
            // The flag is raised before queueing, so a second onStart before the response arrives
            // does not send a duplicate request.
            notices.isChecking = true;
            Request.Builder builder = new Request.Builder();
            builder.url(String.format(notices.urlFormat, userSession.getResortId()));
            // Sends the last stored ETag so the server can answer that the notices are unchanged.
            if (AppPrefs.contains("lastNoticeETag")) {
                builder.header("If-None-Match", AppPrefs.getString("lastNoticeETag"));
            }
            Request request = builder.build();
            NoticeResponseHandler handler = new NoticeResponseHandler(notices);
            TappedApp.httpClient.enqueue(request, handler);
        }

        RegionManager.getInstance().registerBackgroundGeofence();
        broadcastAction(".appToForeground");
    }

    /**
     * The process lifecycle reports stop after the last activity stops, again with the platform
     * delay, so brief activity switches do not suspend tracking.
     */
    @Override
    public void onStop(LifecycleOwner owner) {
        isActive = false;
        isForeground = false;
        GlympseManager.getInstance().setSessionActive(false);
        LocationTracker.getInstance().suspendFor(2);
    }

    /**
     * The order matters: appContext and connectivityManager must exist before isNetworkConnected
     * and the static helpers, and resortId must be set before the AR check and the feature flags
     * that read it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here lets onStart, onStop, onResume and onPause track the whole process
        // rather than one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        density = metrics.density;
        screenWidth = metrics.widthPixels;
        // appContext is assigned inside the call argument so both fields are set in one step.
        localBroadcastManager = LocalBroadcastManager.getInstance(appContext = getApplicationContext());
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeds the flag before the network callback is registered; if registration fails, this
        // value is not updated by any callback.
        isNetworkAvailable = isNetworkConnected();
        resortId = AppMode.resortNumber(getString(R.string.app_enum));

        // AR needs OpenGL ES 3.0 or later
        ActivityManager emManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        // The GL ES version string is parsed as a number, e.g. "3.2" gives 3.2, which passes; any
        // exception from the AR check is swallowed and arSupported stays false.
        if (Double.parseDouble(emManager.getDeviceConfigurationInfo().getGlEsVersion()) >= 3.0) {
            try {
                checkArSupport();
            } catch (Exception e) {
            }
        }

        // hasSpecialFeature is set only for 2, 7 and 13, always together with hasExtraFeature;
        // e.g. resortId 24 gets the extra and lift features but not the special one, and 12 gets
        // only the lift feature.
        if (resortId == 2 || resortId == 3 || resortId == 24 || resortId == 25 || resortId == 26 ||
                resortId == 22 || resortId == 23 || resortId == 7 || resortId == 13) {
            hasExtraFeature = true;
            if (resortId == 2 || resortId == 7 || resortId == 13) {
                hasSpecialFeature = true;
            }
        }
        if (resortId == 2 || resortId == 24 || resortId == 17 || resortId == 12 || resortId == 7 ||
                resortId == 13 || resortId == 5 || resortId == 19) {
            hasLiftFeature = true;
        }

        urlScheme = getString(R.string.app_urlScheme);

        SharedPreferences defaults = AppPrefs.prefs;

        // With readAgain true the XML defaults are applied on each launch, but only for keys not
        // yet set, so existing user choices are kept.
        PreferenceManager.setDefaultValues(appContext, R.xml.preferences_main, true);
        PreferenceManager.setDefaultValues(appContext, R.xml.preferences_track, true);
        PreferenceManager.setDefaultValues(appContext, R.xml.preferences_refresh, true);
        AppPrefs.importPlist("leaderboardHideName", "LeaderParameters");
        AppPrefs.importPlist("stravaWinterType", "StravaParameters");
        // -1 is written only on first launch, when no notification status exists yet.
        if (!AppPrefs.contains("notificationStatus")) {
            AppPrefs.putInt("notificationStatus", -1);
        }

        // On first launch the date is set to the current epoch seconds plus 172800, stored as an
        // int.
        if (!AppPrefs.contains("backGroundLocCheckDate")) {
            AppPrefs.putInt("backGroundLocCheckDate",
                    (int)(System.currentTimeMillis() / 1000L) + 172800);
        }

        // Raises the patch level to 1 only when the stored value is lower; a higher level is left
        // as is.
        if (AppPrefs.getInt("prefsPatchLevel") < 1) {
            AppPrefs.putInt("prefsPatchLevel", 1);
        }

        // Unit preference is read before userSession is built below.
        ConfigLoader.metricUnits = AppPrefs.getBooleanFromString("pref_units");
        packageName = getPackageName();
        filesDir = getFilesDir();

        PackageManager packageManager = getPackageManager();

        // Get feature info
        hasGps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        TelephonyManager telManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // && binds tighter than ||, so the rule is (telephony present and (no voice or no SIM)) or
        // width over 600 dp; e.g. 1440 px at density 3.0 is 480 dp, so a voice-capable phone with
        // a SIM stays false.
        isTablet = (telManager != null) && (!telManager.isVoiceCapable() ||
                (telManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT))
                || screenWidth / density > 600;

        // If the package lookup fails, versionName becomes "Unknown" and appVersionCode stays 0.
        try {
            PackageInfo packInfo;
            packInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packInfo.versionName;
            appVersionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "Unknown";
        }

        // Create channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, the ".tracking" channel used by showNotification is created,
            // and the packageName + "_on" and "_off" channels are deleted.
            NotificationChannel channel;
            NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);

            // Standard channel
            channel = new NotificationChannel(".tracking", "Tracking State", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);

            // Delete the _on and _off channels
            manager.deleteNotificationChannel(packageName + "_on");
            manager.deleteNotificationChannel(packageName + "_off");
        }

        // The client is created before the version check below, because that path evicts
        // HttpManager's cache.
        httpClient = new HttpManager();
        // "versionNumber" is only written in ActivityTracker.onActivityStarted, so this cleanup
        // runs on every launch until an activity start records the new version.
        if (AppPrefs.getInt("versionNumber") != appVersionCode) {
            AppPrefs.clearStaleKeys();
            AppPrefs.remove("declinedToRate");
            try {
                HttpManager.client.cache().evictAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppSettings.isNewVersion = true;
        }

        // Restore config dictionary
        try {
            // The stored dictionary string is parsed as a plist; a missing key or malformed data
            // falls back to an empty object.
            configuration = (JsonObject) PlistParser.parse(AppPrefs.getString("configurationDictionary").getBytes());
        } catch (Exception e) {
            // Assign an empty dictionary for now
            configuration = new JsonObject();
        }

        // Get user settings
        userSession = new AppSettings();

        // Register default callback
        try {
            // If registration throws, the failure is only logged and isNetworkAvailable keeps the
            // value seeded earlier.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reading the static field forces LeaderboardManager's class initialization; the local
        // itself is not used.
        if (hasExtraFeature) {
            // Loads the leaderboard class
            LeaderboardManager leaderboard = LeaderboardManager.instance;
        }

        // The app name is read from a string resource in the push library's R class.
        appName = getString(com.pushwoosh.firebase.R.string.app_name);

        // Tracks activities from here on so currentActivity and deep-link handling work.
        registerActivityLifecycleCallbacks(new ActivityTracker());

        PushWooshManager manager = PushWooshManager.getInstance();

        // Starts push registration and then asks for the device's push tags, each reported through
        // its own callback.
        manager.pushwoosh.registerForPushNotifications(new PushRegisterCallback(manager));
        if (manager.pushwoosh != null) {
            manager.pushwoosh.getTags(new TagsCallback(manager));
        }

        RegionManager.getInstance().registerBackgroundGeofence();

        // Collection is turned on or off from the "pref_analytics" preference; logAnalyticsEvents
        // needs this field set first.
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(AppPrefs.getBooleanFromString("pref_analytics"));

        ConfigLoader.setRefreshTime(0L);

        int[] delays = LocationTracker.SUSPEND_DELAYS;
        // Labeled block: when the GPS provider is enabled, break skips the write, otherwise run
        // logging is turned off; a missing LocationManager also counts as disabled.
        locationCheck:
        {
            final LocationManager locationManager =
                    (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
            boolean flag;
            flag = (locationManager != null)
                    && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            if (flag) {
                break locationCheck;
            }
            AppPrefs.putBoolean("runLogEnabled", false);
        }
    }

    /**
     * Follows every activity: keeps currentActivity current, handles this app's deep links on
     * resume and shows onboarding or email dialogs on start.
     */
    public class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Other activity types leave currentActivity pointing at the previous BaseActivity.
            if (activity instanceof BaseActivity) {
                currentActivity = (BaseActivity)activity;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the tracked activity clears the field; e.g. after creating A then B, destroying
            // B leaves it null even while A is still alive.
            if (activity == currentActivity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Dialog defaults; result 1 means success, 0 a recoverable failure and -1 an error in
            // the leaderboard branch.
            String host, message, button1 = "OK", button2 = "Cancel", broadcast1 = null, broadcast2 = null;
            int result = 1;

            // Deep links are read only from the tracked activity's launch intent.
            if (activity == currentActivity) {
                Uri uri = currentActivity.getIntent().getData();

                if (uri != null) {
                    if (urlScheme.equals(uri.getScheme())) {
                        host = uri.getHost();
                        // Clearing the data stops the same link from being handled again when the
                        // activity resumes later.
                        currentActivity.getIntent().setData(null); // Clear the intent
                        if ("rtglympse".equals(host)) {
                            GlympseManager.getInstance().start(appContext);

                            GlympseManager glympseManager = GlympseManager.getInstance();
                            String link = uri.toString();
                            int lastSlash = link.lastIndexOf('/');

                            // Requires a non-empty segment after the last slash, e.g.
                            // ".../rtglympse/!ab12" gives "!ab12"; a link ending in "/" is
                            // ignored.
                            if (lastSlash > 0 && lastSlash < link.length() - 1) {
                                String code = link.substring(lastSlash + 1);

                                // Codes starting with '!' are accepted directly; others are opened
                                // as an invite URL on the glympse.com host.
                                if (code.charAt(0) == '!') {
                                    glympseManager.acceptInvite(code);
                                } else {
                                    String inviteUrl = String.format("https://%s/%s", "glympse.com", code);
                                    glympseManager.glympse.openInviteUrl(inviteUrl, 0, null);
                                }
                            }
                            // host is reused as the dialog title.
                            message = "A New Glympse is Installed";
                            host = "Shared Location";
                        } else if ("mobileticket".equals(host)) {
                            // TicketManager is created lazily on first use.
                            if (TicketManager.instance == null) {
                                TicketManager.instance = new TicketManager();
                            }
                            TicketManager ticketManager = TicketManager.instance;
                            String tickCode = uri.getQueryParameter("tickcode");
                            Ticket found = null;

                            // Duplicate check by ticket code; a ticket already saved only produces
                            // a message and no request.
                            for (Ticket saved : ticketManager.tickets) {
                                if (saved.ticketCode.equals(tickCode)) {
                                    found = saved;
                                    break;
                                }
                            }
                            if (found != null) {
                                message = "This Ticket Is Already Saved";
                            } else {
                                // A null ticketCode on the new Ticket sets result 0, which gives
                                // the failure message and adds nothing.
                                Ticket ticket = new Ticket(tickCode);

                                if (ticket.ticketCode != null) {
                                    // The new ticket goes first in the list and listeners are told
                                    // before its details are fetched.
                                    ticketManager.tickets.add(0, ticket);
                                    broadcastAction(Ticket.ticketsChangedAction);
                                    // The tickcode is prefix, body, the first three characters of
                                    // resortName, the sequence padded to two digits and the suffix
                                    // in upper case (%S); e.g. sequence 7 becomes "07". resortName
                                    // must have at least three characters.
                                    String url = String.format("%s&tickcode=%s", Ticket.config.getString("urlRoot"),
                                            String.format("%s%s%s%02d%S", ticket.codePrefix, ticket.codeBody,
                                                    Ticket.resortName.substring(0, 3),
                                                    Integer.valueOf(ticket.sequence), ticket.codeSuffix));
                                    httpClient.get(url, new TicketLoadHandler(ticket, url));
                                } else {
                                    result = 0;
                                }
                                message = (result != 0)
                                        ? "A New Ticket Is Installed"
                                        : "The Ticket Could Not Be Installed";
                            }
                            host = "Mobile Ticket";
                        } else if ("tracks.example".equals(host)) {
                            // Received authorization code
                            if (StravaUploader.instance == null) {
                                StravaUploader.instance = new StravaUploader();
                            }
                            StravaUploader uploader = StravaUploader.instance;
                            String code = uri.getQueryParameter("code");

                            // Exchanges the authorization code by POST to the OAuth token endpoint
                            // using the configured client values; no code means no request.
                            if (code != null) {
                                uploader.sendRequest("",
                                        "https://www.strava.com/oauth/token"
                                                + String.format("?%s=%s", "client_id", uploader.stravaConfig.getString("clientID"))
                                                + String.format("&client_secret=%s", uploader.stravaConfig.getString("clientSecret"))
                                                + String.format("&code=%s", code) + "&grant_type=authorization_code",
                                        "POST");
                            }
                            // Returns without a dialog whether or not a code was present.
                            return;
                        } else if ("leaderboard".equals(host)) {
                            // Validate parameters
                            LeaderboardManager leaderboard = LeaderboardManager.instance;
                            String groupId = uri.getQueryParameter("user_group_id");
                            String membershipId = uri.getQueryParameter("user_group_membership_id");

                            // Both query parameters are required, otherwise result -1; a missing
                            // user id gives result 0 without a request.
                            if (groupId != null && membershipId != null) {
                                if (ProfileManager.instance.getUid() != null) {
                                    JsonObject membership = new JsonObject();
                                    membership.putString("status", "ACTIVE");
                                    JsonObject body = new JsonObject();
                                    body.put("user_group_membership", membership);
                                    leaderboard.request(body,
                                            String.format("resorts/%s/user_groups/%s/user_group_memberships/%s",
                                                    userSession.getResortId(), groupId, membershipId), "PATCH");
                                } else {
                                    result = 0;
                                }
                            } else {
                                result = -1;
                            }
                            // Success returns silently; result 0 offers a Sign In button that
                            // broadcasts requestSignInAction, and -1 shows a generic error.
                            if (result == 0) {
                                message = "You must be signed in before you can join a group." +
                                        "\n\nPlease sign in then tap the email link again.";
                                button1 = "Sign In";
                                broadcast1 = LeaderboardManager.requestSignInAction;
                            } else if (result == -1) {
                                message = "An unknown error occurred";
                            } else {
                                return;
                            }
                            host = "Join Leaderboard Group";
                        } else { // Unknown URL
                            return;
                        }
                        // Reached for the invite, ticket and failed leaderboard links; unknown
                        // hosts returned earlier.
                        showMessageDialog(host, message, button1, button2, broadcast1, broadcast2);
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if (activity instanceof BaseActivity) {

            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Dialogs are shown only for the tracked activity, but hasStarted is set for every
            // started activity.
            if (activity == currentActivity) {
                if (hasStarted) {
                }

                // A changed version shows onboarding only if its pages are newer than the stored
                // "pagesDate"; the argument tells whether a version number was stored before.
                if (AppPrefs.getInt("versionNumber") != appVersionCode) {
                    OnboardingDialog dialog =
                            OnboardingDialog.create(AppPrefs.contains("versionNumber"));
                    Date lastDate = AppPrefs.getDate("pagesDate");

                    if (dialog != null) {
                        // A missing stored date counts as older, so the pages are shown on first
                        // install.
                        if ((lastDate == null) || lastDate.before(dialog.pagesDate)) {
                            currentActivity.addFragment(dialog, "obvc");
                            AppPrefs.putDate("pagesDate", dialog.pagesDate);
                        }
                    }
                    // Recording the version here ends the cleanup in onCreate, and removing
                    // "configurationValidDate" drops the stored config validity date.
                    AppPrefs.putInt("versionNumber", appVersionCode);
                    AppPrefs.remove("configurationValidDate");
                } else if ((JsonObject) userSession.config.map.get("addressCollectionDictionary") != null) {
                    if (!ConfigLoader.isCurrent(null, AppPrefs.getDate("emailCheckDate")) &&
                            !AppPrefs.getBoolean("providedEmail")) {
                        // Asks for an email when "emailCheckDate" is stale and the user has not
                        // provided one; the bundle is attached before filling, which works since
                        // it is the same object.
                        AccessDialog dialog = new AccessDialog();
                        Bundle args = new Bundle();

                        dialog.setArguments(args);
                        args.putString("pageTitle", "");
                        currentActivity.addFragment(dialog, "dialog");
                    }
                }
            }
            // Set after the first check, so on the very first start hasStarted is still false
            // inside the block above.
            hasStarted = true;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }
}
