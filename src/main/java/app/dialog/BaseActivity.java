/*
 * Provides the shared base for the app's activities. It hosts pushed fragments in one container
 * and keeps the bottom navigation, screen orientation, keyboard and a back-stack broadcast in step
 * with the back stack. Menu and configuration entries become screens either by building a
 * controller fragment by reflection or by handling the link directly with an intent or dialog.
 * Runtime permissions go through a chain: ensurePermission explains the need,
 * requestOrOpenSettings asks the system or opens the settings page, and onRequestPermissionsResult
 * records denials and resumes location work. When the window regains focus over the home screen,
 * at most one prompt is chosen by stored timestamps: notifications, background location, rating,
 * app update or season switch.
 */
package app.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.POWDERHORN.R;
import com.welriria.apis.HomeViewController;
import com.welriria.apis.WebViewController;
import com.welriria.app.GlympseManager;
import com.welriria.app.PushWooshManager;
import com.welriria.app.RegionManager;
import com.welriria.app.TappedApp;

import app.codec.DataString;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.leaderboard.AcknowledgementsFragment;
import app.leaderboard.AppFragments;
import app.leaderboard.OnboardingDialog;
import app.sync.AppPrefs;
import app.sync.CloudDataSource;
import app.sync.ContentManager;
import app.sync.ConfigLoader;
import app.sync.DateFormatter;
import app.sync.FailureForwarder;
import app.sync.LocalDataSource;
import app.sync.LocationTracker;
import app.sync.LogRecorder;
import app.sync.SignInSuccessListener;
import app.sync.WeatherManager;
import app.viewer.ImmersiveFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Implements the back stack listener so onCreate can register the activity with its own fragment
 * manager. Implements LocationListener so the single location fix requested from the emergency
 * dialog comes back to onLocationChanged.
 */
public abstract class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, LocationListener {

    /**
     * BACKSTACK_ACTION: The name of the broadcast intent for fragment back stack changes.  This
     * intent is sent out when the backstack changes.
     */

    public static final String BACKSTACK_ACTION = TappedApp.packageName + ".backstackChanged";

    /**
     * actionBar: used to access the Action (Support) Bar.
     *
     */
    public ActionBar actionBar;
    /**
     * Compared with the stored pref_season when preferences change. A difference clears app data
     * and recreates the activity.
     */
    public int lastSeason;
    /**
     * Callback handler: used to hide the bars after a delay.
     *
     */
    public Handler   handler = new Handler();
    /**
     * controllers: array of JsonObject controllers for sub views.
     *
     */
    public JsonArray controllers;
    /**
     * Recomputed on every back stack change. True while at least one pushed fragment is on the
     * stack.
     */
    public boolean           backStackNotEmpty;
    /**
     * Set in onBackStackChanged to the fragment in the container, or to null once the back stack
     * is empty.
     */
    public Fragment          visibleFragment;
    /**
     * Assigned in onCreate. Every fragment helper here dereferences it, so none of them may run
     * before onCreate.
     */
    public FragmentManager   fragmentManager;
    /**
     * May stay null, so setNavVisible checks it before changing visibility.
     */
    public BottomNavigationView navContainer;
    public Toolbar toolbar;
    /**
     * Fraction of opacity taken from the toolbar color's alpha byte; for example an alpha of 128
     * gives 128/255, about 0.502. revealBars restores this value.
     */
    public float             toolbarAlpha;

    /**
     * Created in onCreate as an ActionReceiver and unregistered from the local broadcast manager
     * in onDestroy.
     */
    public BroadcastReceiver receiver;
    public Fragment                  pendingFragment;
    /**
     * Dispatches on the intent's action string: a preference change, a URL to show, or a weather
     * update. Any other action is ignored.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (AppFragments.preferencesChangedAction.equals(intent.getAction()) ) {
                // A changed season invalidates cached data, so the data is cleared and the
                // activity is rebuilt. An unchanged season does nothing.
                if (lastSeason != AppPrefs.getIntFromString("pref_season")) {
                    TappedApp.clearAppData();
                    recreate();
                }
            } else if (PushWooshManager.showUrlAction.equals(intent.getAction())) {
                // build widget to display according to url
                WebViewController fragment = WebViewController.newInstance(PushWooshManager.lastUrl, TappedApp.appName);
                // push as new fragment to main view
                FragmentTransaction trans = fragmentManager.beginTransaction();
                // The same slide pair is given for enter/exit and for pop enter/pop exit, so
                // pushing and popping animate alike.
                trans.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // This names the back stack entry with the full class name, whereas showFragment
                // uses the simple name.
                trans.addToBackStack(fragment.getClass().getName());
                trans.add(R.id.fragmentContainer, fragment);
                // Allowing state loss lets the push happen even when the broadcast arrives after
                // the activity saved its state. In that case the transaction may not survive a
                // restore.
                trans.commitAllowingStateLoss();
            } else if (WeatherManager.WEATHER_UPDATED_ACTION.equals(intent.getAction())) {
                // Both text views are looked up in the current layout each time. The layout must
                // contain them, because they are dereferenced below.
                TextView text1 = findViewById(R.id.fs_text1);
                TextView text2 = findViewById(R.id.fs_text2);
                // The raw temperature string is read from the weather settings under
                // currentTempKey and formatted by the weather manager.
                text1.setText("Temp: "+WeatherManager.getInstance().formatTemperature(WeatherManager.getInstance().settings.getString("currentTempKey")));
                String amtString;
                // The second line depends on the season: summer shows the first forecast's
                // summary, and winter shows new snow scaled by 1.0.
                if (TappedApp.userSession.isSummer) {
                    WeatherManager weather = WeatherManager.getInstance();
                    Objects.requireNonNull(weather);
                    amtString = "";
                    try {
                        // An empty forecast list or a wrong entry type throws here. The catch
                        // keeps the empty string, so the label is blanked rather than the receiver
                        // failing.
                        amtString = ((JsonObject) weather.forecasts.objectAt(0)).getString("summary");
                    } catch (Exception ex) {
                        // no forecast summary available
                    }
                } else {
                    amtString = "New Snow: " + WeatherManager.getInstance().formatScaled(WeatherManager.getInstance().settings.getString("newSnowKey"), 1.0f);
                }
                text2.setText(amtString);
            }
        }
    }
    /**
     * Filled with actions in onCreate and matched against ActionReceiver's branches.
     */
    public IntentFilter intentFilter = new IntentFilter();


    /**
     * Cancels any pending hide first, so each call restarts the timer. For an immersive fragment
     * the bars hide again 5000 ms after the latest call.
     */
    public void revealBars() {
        handler.removeCallbacks(hideBarsRunnable);
        actionBar.show();
        toolbar.setAlpha(toolbarAlpha);
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        if (fragment instanceof ImmersiveFragment) {
            ((ImmersiveFragment)fragment).showBars(true);
            handler.postDelayed(hideBarsRunnable, 5000);
        }
    }
    /**
     * Looks up the container's fragment again when it runs. If the user has moved to a
     * non-immersive fragment in the meantime, the bars stay visible.
     */
    public Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
            if (fragment instanceof ImmersiveFragment) {
                actionBar.hide();
                ((ImmersiveFragment)fragment).showBars(false);
            }
        }
    };


    /**
     * Each permission's index here selects its entry in the four parallel arrays below and also
     * serves as the request code. For example CAMERA at index 3 gives the title "Camera Access"
     * and request code 3, so the arrays must keep the same order.
     */
    public static final String[] PERMISSIONS
            = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};
    /**
     * The second rationale is formatted once, when the class is initialized. TappedApp.userSession
     * must therefore exist before this class is first loaded.
     */
    public static final String[] PERMISSION_RATIONALES
            = new String[] {"To show your location on the trail map, track your location during runs, " +
            "and share your location at the resort with friends, the app needs access your location.",
            String.format("Would you like to receive special messages while you are at %s? To receive these messages you must allow access to " +
            "your location all the time so that the app knows when you are at the resort.\n\nWhen you allow access all the time, " +
                    "the app ignores your location outside the resort.", TappedApp.userSession.getDisplayName()),
            "The app needs your permission to access Contacts for phone numbers and email addresses of friends.",
            "To access the camera."};
    /**
     * Index-aligned with PERMISSIONS. Used as the dialog title when a rationale is shown.
     */
    public static final String[] PERMISSION_TITLES = new String[]{"Location Access", "Resort Notifications",
            "Contacts Access", "Camera Access"};
    /**
     * Index-aligned with PERMISSIONS. Used as the title when the system will no longer show the
     * request.
     */
    public static final String[] PERMISSION_UNAVAILABLE_TITLES = new String[]{
            "Location Unavailable", "Location Unavailable", "Contacts Unavailable", "Camera access is disallowed"};
    /**
     * Index-aligned with PERMISSIONS. Filled into the "not authorized to see" message.
     */
    public static final String[] PERMISSION_SUBJECTS = new String[]{"your location", "your location",
            "contacts", "the camera"};

    /**
     * ensurePermission(): returns true if the permission is granted, otherwise explains why it is
     * needed and offers to request it.
     */
    public boolean ensurePermission(String permission) {
        // An already granted permission returns at once, with no UI.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Background location uses an onboarding page instead of an alert. The rationale flag
        // picks the page that asks again or the page for a denied state.
        if(permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            boolean showRationale = shouldShowRequestPermissionRationale(permission);
            addFragment(OnboardingDialog.newInstance((showRationale)?"Permission_LocAlways":"Permission_LocAlwaysDenied"),"obvc");
        } else {
            // The permission must be one of PERMISSIONS. Any other name gives index -1, which the
            // array lookups below cannot take.
            int index = Arrays.asList(PERMISSIONS).indexOf(permission);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setIcon(R.drawable.ic_dialog_alert);
            // A preference keyed by the permission name is written only when a request is denied.
            // Its presence therefore means the user refused before; its stored value is not read.
            if(AppPrefs.contains(permission)) {
                // A previous refusal with no rationale allowed means the system will not show the
                // request again. The dialog offers the settings page instead.
                if(!shouldShowRequestPermissionRationale(permission)) {
                    builder.setTitle(PERMISSION_UNAVAILABLE_TITLES[index]);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(String.format("%s is not authorized to see %s. Please go to your device settings to authorize.",
                        TappedApp.userSession.getDisplayName(), PERMISSION_SUBJECTS[index]));
                    builder.setCancelable(false);
                    builder.setPositiveButton("Settings\u2026",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestOrOpenSettings(permission);
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                } else {
                    // A previous refusal where the system still allows a rationale gets the same
                    // explanation as a first request.
                    builder.setTitle(PERMISSION_TITLES[index]);
                    builder.setMessage(PERMISSION_RATIONALES[index]);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Continue\u2026",
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestOrOpenSettings(permission);
                        }
                    });
                    builder.setNegativeButton("Not Now",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                }
            } else {
                // The permission was never refused, so the user gets the plain rationale before
                // the system request.
                builder.setTitle(PERMISSION_TITLES[index]);
                builder.setMessage(PERMISSION_RATIONALES[index]);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setCancelable(false);
                builder.setPositiveButton("Continue\u2026",
                        new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestOrOpenSettings(permission);
                }
            });
                builder.setNegativeButton("Not Now",
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            });
            }
            // The window background is replaced after show(), so the dialog draws over a
            // transparent window.
            Dialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // False is returned whether or not a prompt appeared. A grant arrives later through
        // onRequestPermissionsResult, so callers must act on the permission from there.
        return false;
    }

    /**
     * requestOrOpenSettings: requests the permission, or opens the app's settings page when the
     * system will not show the request again.
     * @param permission the permission to request
     */
    public void requestOrOpenSettings(String permission) {
        // The index doubles as the request code. onRequestPermissionsResult does not read the
        // code; it loops over the returned permissions instead.
        int    index = Arrays.asList(PERMISSIONS).indexOf(permission);
        // A permission never refused before (no key stored for it) is requested too.
        if (!AppPrefs.contains(permission) || shouldShowRequestPermissionRationale(permission)) {
            // When the request is allowed, background location is special-cased; every other
            // permission is requested alone.
            if(permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // From API 29 background location is a separate permission and is asked together
                // with fine location. On earlier versions only fine location is requested, and it
                // covers background use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION }, index);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, index);
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, index);
            }
        } else {
            // This branch runs only for a refused permission whose request the system will no
            // longer show. It opens this package's app details page so the user can grant it by
            // hand.
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            startActivity(intent);
        }
    }

    /**
     * Applies the session's menu icon color to each item's icon with SRC_ATOP. Items without an
     * icon are skipped, and so are items whose id is in ignoreIds.
     */
    public void tintMenuIcons(Menu menu, int... ignoreIds) {
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon == null)
                continue;
            int id = item.getItemId();
            // j reaches ignoreIds.length only when no ignored id matched. For example, with
            // ignoreIds {A}, item A breaks at j = 0 and keeps its own color.
            int j = 0;
            for ( ; j < ignoreIds.length; j++) {
                if (ignoreIds[j] == id)
                    break;
            }
            if (j == ignoreIds.length) {
                icon.setColorFilter(TappedApp.userSession.menuIconColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Takes the title from the pageTitle argument of the fragment in the container. There must be
     * a fragment there and it must carry an arguments bundle.
     */
    public void updateTitleFromFragment() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);

        actionBar.setTitle(fragment.getArguments().getString("pageTitle"));
    }


    /**
     * Picks the local store when method is not 1 and the device is a phone or cloudFirstRun is
     * true. Otherwise it picks the cloud store. For example, a tablet with method 0 and
     * cloudFirstRun false gets the cloud store.
     */
    public void initDataSource(int method) {
        if (method != 1 && (!TappedApp.isTablet || AppPrefs.getBoolean("cloudFirstRun"))) {
            LogRecorder current = TappedApp.dataStore;
            // A previous store that is not the local one is released before it is replaced. The
            // local singleton is created once and reused.
            if (current != null && current.getClass() != LocalDataSource.class)
                TappedApp.dataStore.release();
            if (LocalDataSource.instance == null)
                LocalDataSource.instance = new LocalDataSource();
            TappedApp.dataStore = LocalDataSource.instance;
        } else {
            TappedApp.dataStore = CloudDataSource.getInstance();
        }
        // onStart runs on whichever store was chosen. Callers therefore get a started store in
        // both branches.
        TappedApp.dataStore.onStart();
    }

    /**
     * createControllerFragment(): create a controller fragment from the given parameters.
     *
     * @param obj - JsonObject containing the parameters for configuring the controller.
     * @return - returns the initialized fragment, or null if the link was handled directly or no
     * controller class can be found.
     */

    public Fragment createControllerFragment(JsonObject obj) {
        // Web entries may be fully handled as links, such as external handoff, maps, SMS or
        // another app. In those cases no fragment is created and null is returned.
        String cName = obj.getString("controllerName");
        if (cName.equals("WebViewController")) {
            if (handleLinkAction(obj))
                return null;
        }
        // Controllers are looked up by name in this package. Each must be a Fragment with a static
        // newInstance(JsonObject); e.g. "WebViewController" resolves to
        // com.welriria.apis.WebViewController.
        String className = "com.welriria.apis." + cName;
        Fragment ctl = null;
        try {
            Class<?> cls = Class.forName(className);
            // A class that is not a Fragment is skipped without a message, and null is returned.
            if (Fragment.class.isAssignableFrom(cls)) {
                Method m = cls.getMethod("newInstance", JsonObject.class);
                ctl = (Fragment)m.invoke(null, obj);
                // The controller's newInstance must have set an arguments bundle. The configured
                // fragmentTitle is copied into it as pageTitle for updateTitleFromFragment.
                ctl.getArguments().putString("pageTitle", obj.getString("fragmentTitle"));
            }
        } catch (Exception ex) {
            // Any failure is logged and shown as a toast: a missing class, no matching
            // newInstance, or an exception thrown inside it. If the failure comes after the
            // fragment was built, that fragment is still returned.
            ex.printStackTrace();
            TappedApp.showToast("Class not Found:"+className, 0);
        }
        return ctl;
    }
    /**
     * handleLinkAction(): This function looks at the top level parameters of the parameter menu entry and
     * decides what needs to  be done to execute the action of displaying the link.
     *
     * @param obj - JsonObject containing the parameters defining the menu entry
     * @return - returns true if the action was performed, false if it was not.
     */

    public boolean handleLinkAction(JsonObject obj) {
        String url = obj.getString("url");
        // Any handoff value opens the URL in an outside app. The method returns true even if no
        // app could open it.
        if (obj.getString("handoff") != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "Unable to Open URL", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (url.startsWith("dynamic://")) {
            if (url.substring("dynamic://".length()).equals("maps")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(TappedApp.userSession.getMapsUrl()));
                    startActivity(intent);
                } catch (Exception ex) {
                    TappedApp.showToast("Unable to Open URL", 0);
                }
            }
            return true;
        } else if (obj.getString("textMessage") != null) {
            // The SMS target is read from the sms key; textMessage only selects this branch.
            startActivity(ViewUtils.smsIntent(obj.map.get("sms")));
            return true;
        } else if (obj.getString("package") != null) {
            // Null means the package is not installed, which leads to the install dialog below.
            Intent intent = getPackageManager().getLaunchIntentForPackage(obj.getString("package"));
            if (intent != null) {
                // The mere presence of thirdPartyWarning adds a confirmation before another
                // provider's app is launched.
                if (obj.map.get("thirdPartyWarning") != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                    builder.setTitle("Third Party App");
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.ic_dialog_alert);
                    builder.setMessage(String.format("You will be taken to \u201c%s,\u201d a separate app from a different provider.",
                            obj.getString("appName")));
                    builder.setPositiveButton("Open",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    startActivity(intent);
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                }
                            });
                    Dialog dialog = builder.create();
                    dialog.show();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    startActivity(intent);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                builder.setTitle("Missing App");
                builder.setCancelable(false);
                builder.setIcon(R.drawable.ic_dialog_alert);
                builder.setMessage(String.format("To use this feature you must install the \u201c%s\u201d app.",
                        obj.getString("appName")));
                builder.setPositiveButton("Install",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // The install button opens the configured googleURL, restricted to
                                // the Play Store package.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(obj.getString("googleURL")));
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                            }
                        });
                Dialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            return true;
        }
        return false;
    }

    /**
     * findMatchingController():  looks into the configuration controllers array and tries to find the
     * entry with the same "baseExplainText" as the given map.
     *
     * @param obj - the parameter containing the controller.
     * @return - returns the matching map from the configuration controller array or null if there isn't a match.
     */

    public JsonObject findMatchingController(JsonObject obj) {
        JsonObject
                match;
        DataString explain;

        // An entry without baseExplainText leaves explain null, and then nothing matches.
        explain = (DataString) obj.map.get("baseExplainText");
        // Returns the first configuration entry whose baseExplainText equals the given one. Every
        // entry in controllers must hold that key, because its value is dereferenced.
        for (JsonObject element : controllers) {
            match = (JsonObject) element;
            if (match.map.get("baseExplainText").equals(explain)) {
                return match;
            }
        }
        return null;
    }

    /**
     * showFragment(): Method to initiate fragment transactions.  Displays the new fragment and adds
     * the transaction to the back stack.
     *
     * @param ctl - fragment to display.
     */

    public void showFragment(Fragment ctl) {
        // add rather than replace keeps the previous fragment under the new one. Popping the entry
        // therefore reveals it again.
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // The back stack entry is named by the fragment's simple class name.
        trans.addToBackStack(ctl.getClass().getSimpleName());
        trans.add(R.id.fragmentContainer, ctl);
        // A plain commit throws if the activity has already saved its state. This must be called
        // while the activity is active.
        trans.commit();
        // Hidden on every push; onBackStackChanged() shows it again once the back stack is empty.
        setNavVisible(false);
    }


    /**
     * The fragment must already have an arguments bundle to receive the title.
     */
    public void showFragmentWithTitle(Fragment fragment, String title) {
        fragment.getArguments().putString("pageTitle", title);
        showFragment(fragment);
    }
    /**
     * setNavVisible(): shows or hides the bottom navigation bar.
     *
     * @param visible - true to show the navigation bar.
     */

    public void setNavVisible(boolean visible) {
        if (navContainer != null) {
            navContainer.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    /**
     * updateOrientation(): lets the screen rotate on large screens or for fragments marked rotatable.
     */
    public void updateOrientation(Fragment ctl)
    {
        // Tablets and fragments whose arguments mark them rotatable follow the sensor. All others
        // use NOSENSOR, which keeps the natural orientation.
        if (TappedApp.isTablet || ctl.getArguments().getBoolean("rotatable", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }
        /**
         * showEmergencyDialog(): shows the emergency contact with options to call or to send the location.
         */

    public void showEmergencyDialog() {
            // Nothing is shown when no emergency contact is configured. Tablets get a "please
            // call" text and an OK button that does nothing more; phones get the contact's message
            // and a dial action.
            final JsonObject contact;
            String message;

            contact = ContentManager.getInstance().getEmergencyContact();
            if (contact != null) {
                if (TappedApp.isTablet)
                    message = String.format("Please call %s", contact.map.get("number"));
                else
                    message = contact.getString("message");
            /*
            Set up the dialog buttons and open the dialog.
             */
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                builder.setTitle(contact.getString("name"));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(message);
                builder.setPositiveButton((TappedApp.isTablet) ? "OK" : "Call\u2026",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                if (!TappedApp.isTablet) {
                                    // ACTION_DIAL only fills in the number in the dialer. The user
                                    // still places the call.
                                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getString("number"))));
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                            }
                        });
                // SMS takes priority over email when both are set. Either button only requests one
                // location fix with this activity as the listener; onLocationChanged later decides
                // again between SMS and email.
                if (contact.getString("sms") != null && !TappedApp.isTablet) {
                    builder.setNeutralButton("Send Location by SMS\u2026",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    LocationTracker instance = LocationTracker.getInstance();
                                    instance.requestSingleFix(BaseActivity.this);
                                }
                            });
                } else if (contact.getString("mailto") != null && !TappedApp.isTablet) {
                    builder.setNeutralButton("Email Location\u2026",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    LocationTracker instance = LocationTracker.getInstance();
                                    instance.requestSingleFix(BaseActivity.this);
                                }
                            });
                }
                Dialog dialog = builder.create();
                // Touching outside cancels this dialog, unlike the prompts that disable that.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
    }
    /**
     * Adds a dialog-style fragment by tag with no container. Allowing state loss lets it be called
     * from callbacks that may run after the state is saved.
     */
    public void addFragment(DialogFragment fragment, String tag) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.add(fragment, tag);
        trans.commitAllowingStateLoss();
    }

    /**
     * getVisibleFragment(): Returns the topmost visible fragment while the window has focus.
     *
     * @return - the currently visible fragment
     */

    public Fragment getVisibleFragment() {
        // Scans from the most recently added fragment backwards and returns the first visible one.
        // It returns null while the window lacks focus or when none is visible.
        List fragments;
        Fragment ctl;

        if (hasWindowFocus()) {
            fragments = fragmentManager.getFragments();
            for (int i = fragments.size()-1; i >= 0; i--) {
                ctl = (Fragment)fragments.get(i);
                if (ctl.isVisible()) {
                    //ctl is now the active fragment
                    return ctl;
                }
            }
        }
        return null;
    }
    /**
     * The android.location.LocationListener interface
     */

    @Override
    public void onLocationChanged(Location location) {
        TappedApp.showSpinner(null);
        final JsonObject contact = ContentManager.getInstance().getEmergencyContact();
        if (location != null && contact != null) {
            // The pattern gives a short month, the day, a 12-hour time with AM/PM and the time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm a z");
            String datetime = sdf.format(location.getTime());
            Intent intent;
            // Coordinates are written with six decimal places in latitude-then-longitude order.
            String message = String.format("Last known location:\nLatitude: %.6f Longitude %.6f\nRecorded: %s",
                    location.getLatitude(), location.getLongitude(), datetime);

            //Create an email or text message with the last know location and pass it to the user to send to emergency contact
            if (contact.getString("sms") != null) {
                // The SMS intent comes from the contact's sms value, and the message goes in as
                // the sms_body extra.
                intent = ViewUtils.smsIntent(contact.map.get("sms"));
                intent.putExtra("sms_body", message);
            } else {
                // Builds a KML document from the prefix asset, the emergency-mark template and
                // closing tags. The template is filled with the display time, the formatted date
                // and a "longitude,latitude" pair, which is the order KML coordinates use.
                final String kmlTemplate = ConfigLoader.readAsset("kml_emergencymark.txt");
                android.net.Uri uri;
                uri = ConfigLoader.writeTempFile("EmergencyLocation.kml",
                        new StringBuilder(ConfigLoader.readAsset("kml_prefix.txt"))
                                .append(String.format(kmlTemplate,
                                        datetime, DateFormatter.format(new Date(location.getTime())),
                                        String.format("%.6f,%.6f",
                                                location.getLongitude(), location.getLatitude()))
                                ).append("</Document>\n</kml>").toString());
                intent = new Intent(Intent.ACTION_SEND);
                // The read grant lets the app chosen for sending open the temporary KML file
                // behind the URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contact.getString("mailto")});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Emergency Message");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("application/vnd.google-earth.kml+xml");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // A chooser lets the user pick which app sends the message.
            startActivity(Intent.createChooser(intent, "Emergency Message"));
        } else {
            // A missing fix or a missing contact ends in an alert instead of a message.
            TappedApp.showAlertDialog(0, "Location not Available", "There was an error retrieving your location.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views the activity builds afterwards use
        // it.
        setTheme(R.style.ActionBarLight);
        // Recorded as the app's current activity before anything else runs in this method.
        TappedApp.currentActivity = this;
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager(); // SupportFragmentManager
        // listen for back stack changes
        // Registers this activity so onBackStackChanged() runs on every back stack change.
        fragmentManager.addOnBackStackChangedListener(this);
        receiver = new ActionReceiver();
        // WeatherManager.WEATHER_UPDATED_ACTION is not added here, so ActionReceiver's weather branch runs
        // only if the filter also holds that action.
        intentFilter.addAction(AppFragments.preferencesChangedAction);
        intentFilter.addAction(PushWooshManager.showUrlAction);
        // The toolbar color's alpha byte becomes the 0–1 value that revealBars restores.
        toolbarAlpha = (float)Color.alpha(TappedApp.userSession.toolbarColor)/(float)255;
    }

    /**
     * Called by the fragment manager when the back stack changes.
     */
    @Override
    public void onBackStackChanged() {
        Fragment frag;

        // Recomputed from the entry count, so it is true while one or more pushed fragments
        // remain.
        backStackNotEmpty = (fragmentManager.getBackStackEntryCount() > 0);
        if (backStackNotEmpty) {
            // The fragment now in the container sets the orientation. visibleFragment is assigned
            // even when the lookup returns null.
            frag = fragmentManager.findFragmentById(R.id.fragmentContainer);
            if (frag != null)
                updateOrientation(frag);
            visibleFragment = frag;
        } else {
            visibleFragment = null;
            // With an empty stack the navigation bar returns, and phones are locked to portrait.
            setNavVisible(true);
            if (!TappedApp.isTablet)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        /**
         * Hide the keyboard when changing fragments.
         */
        View view = getCurrentFocus();
        // Only a view that has focus can supply the window token used to hide the keyboard.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
            /*
            Broadcast a backstack changed action.
             */
        TappedApp.broadcastAction(BACKSTACK_ACTION);
    }

    /**
     * Process messages as a result of calling an Activity.
     * @param requestCode Id sent with launched screen, check against Ids above for match
     * @param resultCode return code of OK, CANCEL, or other
     * @param data Intent that has data back from the called activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code the activity was started with. Unknown codes go to the
        // superclass.
        switch (requestCode) {

            // Codes 121 and 122 share this branch, which only checks that the manager instance
            // exists.
            case TRACK_HR_CODE:
            case 122:
                Objects.requireNonNull(GlympseManager.getInstance());
                break;
            case UPDATE_CHECK_CODE:
                // 1: the update flow failed
                if (resultCode == 1) {
                    TappedApp.showAlertDialog(0, "Update Failed",
                            "Unable to install update.");
                }
                break;

            case GOOGLE_SIGN_IN_CODE: {
                CloudDataSource cloud = CloudDataSource.getInstance();
                Objects.requireNonNull(cloud);
                // Build the sign-in result from the returned intent.
                // Without returned data, or without an account in it, the task fails with the
                // returned status.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // Both listeners run on the main thread executor, so the cloud data source handles
                // sign-in success and failure on the UI thread.
                SignInSuccessListener successListener = new SignInSuccessListener(cloud);
                Executor executor = TaskExecutors.MAIN_THREAD;
                task.addOnSuccessListener(executor, successListener);
                task.addOnFailureListener(executor, new FailureForwarder(cloud));
                break;
            }
            case DATA_RECOVER_CODE:
                // Only RESULT_OK confirms recovery; any other result, including cancel, counts as
                // declined.
                if (resultCode == RESULT_OK) {
                    CloudDataSource.getInstance().onRecoverConfirmed();
                } else {
                    CloudDataSource.getInstance().onRecoverDeclined();
                }
                break;

            default:
                // Passing other codes to the superclass lets fragments that started an activity
                // receive their own results.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The android.view.Menu interface
     */



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent
                intent;

        int itemId = item.getItemId();
        // Each handled item returns true except help_guide. That one shows the onboarding dialog
        // when it can be created and then falls through to return false.
        if (itemId == R.id.menu_preferences) {
            showFragment(AppFragments.newPreferenceFragment("preferences_main"));
            return true;
        } else if (itemId == R.id.help_code || itemId == R.id.help_gps || itemId == R.id.help_privacy) {
            if (itemId == R.id.help_privacy) {
                /*
                Use HTML text from settings to display the privacy policy.
                 */
                showFragment(WebViewController.newInstanceWithString(TappedApp.userSession.getPrivacyHtml(), item.getTitle().toString()));
            } else {
                String file = "file:///android_asset/help/"
                    + ((itemId == R.id.help_code)?TappedApp.userSession.getHelpFileName():"GPS") + ".html";
                showFragment(WebViewController.newInstance(file, item.getTitle().toString()));
            }
            return true;
        } else if (itemId == R.id.help_guide) {
            // create may return null, and then nothing is shown.
            OnboardingDialog dialog = OnboardingDialog.create(false);

            if (dialog != null)
                addFragment(dialog, "obvc");
        } else if (itemId == R.id.about_contact) {
            //Set the address for an email message
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{TappedApp.userSession.config.getString("contactEmail")});
            // The subject reads "About <appName> V <version> [<device model>, <Android release>]".
            // It identifies the build and device in the message.
            intent.putExtra(Intent.EXTRA_SUBJECT, new StringBuilder("About ").append(TappedApp.appName).append(" V ")
                    .append(TappedApp.versionName).append(" [").append(Build.MODEL).append(", ")
                    .append(Build.VERSION.RELEASE).append("]").toString());
            startActivity(Intent.createChooser(intent, "Message To Summit Apps"));
            return true;
        } else if (itemId == R.id.about_copyright) {
            String baseURL = "http://www.summitapps.example";
            showFragment(WebViewController.newInstance(baseURL, "Summit Apps"));
            return true;
        } else if (itemId == R.id.about_recommend) {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_TEXT, "Check out this application");
            intent.putExtra(Intent.EXTRA_SUBJECT, "About " + TappedApp.appName);

            startActivity(Intent.createChooser(intent, "About " + TappedApp.appName));
            return true;
        } else if (itemId == R.id.about_review) {
            intent = new Intent(Intent.ACTION_VIEW);
            // The market scheme opens the store listing for this app's package.
            intent.setData(Uri.parse("market://details?id=" + TappedApp.packageName));
            startActivity(intent);
            return true;
        } else if (itemId == R.id.about_acknowledge) {
            Fragment f = new AcknowledgementsFragment();
            f.getArguments().putString("pageTitle", "Acknowledgements");
            showFragment(f);
            return true;
        }
        return false;
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return it instead of the launch
        // intent.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The data store is set up only after cloudFirstRun has been stored and while no store
        // exists. The stored pref_useCloud value picks local or cloud.
        if (AppPrefs.contains("cloudFirstRun") && TappedApp.dataStore == null)
            initDataSource(AppPrefs.getIntFromString("pref_useCloud"));
        TappedApp.logAnalyticsEvents("Home Screen", null, null);
    }


    @Override
    public void onDestroy() {
        // Removes the receiver from the local broadcast manager before the activity is torn down.
        TappedApp.localBroadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * Request codes that onActivityResult matches against.
     */
    protected static final int TRACK_HR_CODE = 121;
    public static final int GOOGLE_SIGN_IN_CODE = 103;
    public static final int DATA_RECOVER_CODE = 104;

    /**
     * The rating prompt appears only while neither this flag nor the decline flag is true.
     */
    private static final String DID_RATE = "didRate";

    private static final String DID_DECLINE_RATE = "declinedToRate";

    /**
     * Request code for the app update flow, handled in onActivityResult.
     */
    protected static final int UPDATE_CHECK_CODE = 151;

    /**
     * The product is 604,800,000, which is below the int limit of 2,147,483,647. The int
     * arithmetic therefore does not overflow before widening to long.
     */
    private static final long OUTOFDATE_RECHECK = 24*60*60*7*1000; // one week in milliseconds

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        /*
        onRequestPermissionsResult()
        If request is cancelled, the result arrays are empty.
         */
        for (int i = 0; i < permissions.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted, continue with setup
                if(permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // A background location grant registers the background geofence.
                    RegionManager.getInstance().registerBackgroundGeofence();
                } else if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    LocationTracker instance = LocationTracker.getInstance();
                    // A pending mode stored before the grant resumes now. Positive values are
                    // applied as tracking modes, negative values ask for one GPS fix to the
                    // tracker's single-fix listener, and the mode is reset to 0 so it runs once.
                    if (instance.pendingMode != 0) {
                        if (instance.pendingMode > 0) {
                            instance.setModes(instance.pendingMode);
                        } else {
                            //requests a single location fix
                            instance.locationManager.requestSingleUpdate("gps", instance.singleFixListener, null);
                        }
                        instance.pendingMode = 0;
                    }
                    RegionManager.getInstance().registerBackgroundGeofence();
                }
            } else if (results[i] == PackageManager.PERMISSION_DENIED) {
                // permission denied, set flag to not prompt again
                AppPrefs.putBoolean(permissions[i], false);
            }
        }
    }

    /**
     * The three provider and status callbacks do nothing. They exist only to complete the
     * LocationListener interface.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The prompt chain runs only when focus is gained and the app is not marked active. Each
        // prompt below first checks found, so one focus change shows at most one prompt.
        if (hasFocus && !TappedApp.isActive) {
            long lastCheck;
            long curSeconds;
            boolean found = false;
            /*
            Prompts are only shown over the home screen.
             */
            if (getVisibleFragment() instanceof HomeViewController) {
                // Seconds since the epoch, the same unit as the stored int check dates.
                curSeconds = System.currentTimeMillis() / 1000;
                // The notification state is reduced to 1 or 0 and stored only when it changes. A
                // switch to enabled also clears the pending notification reminder.
                int notification = PushWooshManager.getInstance().isNotificationEnabled()?1:0;
                if (notification != AppPrefs.getInt("notificationStatus")) {
                    AppPrefs.putInt("notificationStatus", notification);
                    if (notification > 0) {
                        // Check background location again in two days.
                        AppPrefs.putInt("backGroundLocCheckDate", (int) (System.currentTimeMillis() / 1000) + 172800);
                        AppPrefs.remove("notificationCheckDate");
                    }
                }
                // With notifications off, the first visit only stores a reminder date one week
                // ahead. Once that date passes, the reminder shows and the date moves another week
                // forward.
                if (notification == 0) {
                    Date date = AppPrefs.getDate("notificationCheckDate");
                    if (date != null) {
                        if (date.before(new Date())) {
                            found = true;
                            addFragment(OnboardingDialog.newInstance("Permission_NotificationsRepeatCall"),"obvc");
                            AppPrefs.putDate("notificationCheckDate", new Date(OUTOFDATE_RECHECK + System.currentTimeMillis()));
                        }
                    } else {
                        AppPrefs.putDate("notificationCheckDate", new Date(OUTOFDATE_RECHECK + System.currentTimeMillis()));
                    }
                }
                if (!found) {
                    lastCheck = AppPrefs.getInt("backGroundLocCheckDate");
                    // Background location is asked about only after its check time has passed and
                    // notifications are on. If the permission is already granted, ensurePermission
                    // shows nothing, but found is still set and the date still moves forward.
                    if (curSeconds > lastCheck && (AppPrefs.getInt("notificationStatus") > 0)) {
                        found = true;
                        ensurePermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        // Check again in eleven days.
                        AppPrefs.putInt("backGroundLocCheckDate", (int) (curSeconds + 950400L));
                    } else {
                        lastCheck = AppPrefs.getInt("reviewCheckDate");
                        // 604800 s is 7 days since the last review prompt. For example, with a
                        // last check of 1,000,000 the prompt can show once curSeconds exceeds
                        // 1,604,800.
                        if (curSeconds > lastCheck + 604800L) {
                            if (!AppPrefs.getBoolean(DID_RATE) && !AppPrefs.getBoolean(DID_DECLINE_RATE)) {
                                found = true;
                                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                                builder.setIcon(R.drawable.ic_dialog_alert);
                                builder.setTitle(String.format("Have You Rated %s?", TappedApp.userSession.getDisplayName()));
                                builder.setMessage(String.format("If you haven't yet rated or reviewed %s, " +
                                        "please consider doing so.", TappedApp.userSession.getDisplayName()));
                                builder.setIcon(R.mipmap.ic_launcher);
                                builder.setCancelable(false);
                                builder.setPositiveButton("Rate",
                                        new RateListener(this));
                                builder.setNeutralButton("Later",
                                        new DismissListener(this));
                                builder.setNegativeButton("No Thanks",
                                        new DeclineRateListener(this));
                                Dialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                // The prompt time is stored when the dialog is shown, so "Later"
                                // also waits another week.
                                AppPrefs.putInt("reviewCheckDate", (int) (System.currentTimeMillis() / 1000));
                            }
                        }
                    }
                }
                if (!found) {
                    Date date = AppPrefs.getDate("versionCheckDate");

                    // The stored version check date and null go to the helper. When it passes,
                    // update info is requested from the Play in-app update API and the stored date
                    // is replaced with null.
                    if (!ViewUtils.isBefore(null, date)) {
                        // Check for new version.
                        // The factory keeps one shared instance built on the application
                        // context, so the shared instance does not keep this activity.
                        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
                        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
                        // The listener gets this activity and the current seconds, and acts when
                        // the update info arrives on the main thread.
                        AppUpdateListener updateListener = new AppUpdateListener(this, curSeconds);
                        Objects.requireNonNull(appUpdateInfoTask);

                        appUpdateInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, updateListener);

                        AppPrefs.putDate("versionCheckDate", null);
                    } else if (curSeconds > AppPrefs.getInt("seasonCheckDate") + 604800L) {
                        if (TappedApp.userSession.isSummer != TappedApp.userSession.isSummerSeason(15)) {
                            final String messageFormat;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                            // The title and message offer the opposite of the current setting:
                            // summer offers winter, and winter offers summer.
                            if (TappedApp.userSession.isSummer) {
                                builder.setTitle("Switch to Winter Season?");
                                messageFormat = "%s is set for the Summer season. Would you like it set for the Winter season?";
                            } else {
                                builder.setTitle("Switch to Summer Season?");
                                messageFormat = "%s is set for the Winter season. Would you like it set for the Summer season?";
                            }
                            builder.setIcon(R.drawable.ic_dialog_alert);
                            String message = String.format(messageFormat, TappedApp.userSession.getDisplayName());
                            builder.setMessage(message);
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setCancelable(false);
                            builder.setPositiveButton("Yes",
                                    new SeasonToggleListener(this));
                            builder.setNegativeButton("No",
                                    new NoOpClickListener(this));
                            Dialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // The check time moves forward only when the dialog is shown. If the
                            // seasons already match, the check runs again on the next qualifying
                            // focus change.
                            AppPrefs.putInt("seasonCheckDate", (int) (System.currentTimeMillis() / 1000));
                        }
                    }
                }
            }
        }
    }

}
