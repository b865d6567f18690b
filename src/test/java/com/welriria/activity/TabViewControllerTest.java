/*
 * Drives TabViewController through Robolectric as Android starts it: each test builds the activity
 * from the package's launch intent and idles the main looper so posted work such as fragment
 * commits runs. It then checks the bottom navigation, the fragment in fragmentContainer, dialogs,
 * toasts or web page text. The helpers cooperate: choose pops to the root and fires an
 * options-menu item, visible returns the fragment now in the container, and pageText reads what
 * its WebViewController loaded. Tests that depend on a first start clear AppPrefs themselves,
 * since preferences written earlier in the process are still there.
 */
package com.welriria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;


import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.POWDERHORN.R;
import com.welriria.apis.CamViewController;
import com.welriria.apis.HomeViewController;
import com.welriria.apis.WebViewController;

import app.leaderboard.AcknowledgementsFragment;
import app.leaderboard.AppFragments;
import app.leaderboard.OnboardingDialog;
import app.leaderboard.SectionedTableFragment;
import app.codec.JsonObject;
import app.sync.AppPrefs;
import app.ui.BaseCell;
import com.welriria.app.TappedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class TabViewControllerTest {

    @Test
    public void launcherShowsConfiguredTabsAndHome() {
        // the launcher intent, as Android starts the app
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welriria.POWDERHORN");
        // A null intent means the package has no launcher activity; asserting here gives a clear
        // failure instead of a later one.
        assertNotNull(launch);
        TabViewController activity = Robolectric.buildActivity(TabViewController.class, launch).setup().get();
        // Runs what setup posted to the main looper before the views are inspected.
        ShadowLooper.idleMainLooper();

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        Menu menu = nav.getMenu();
        // Five menu items, with Home at index 0, Tracks at 3 and More at 4.
        assertEquals(5, menu.size());
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals("Tracks", menu.getItem(3).getTitle().toString());
        assertEquals("More", menu.getItem(4).getTitle().toString());
        // The app keeps the running activity in a static field, and this checks that it is the
        // launched one.
        assertEquals(activity, TappedApp.currentActivity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof HomeViewController);
    }

    @Test
    public void homeSaysItIsOfflineWithoutANetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network leaves the app with no connection; the toast is expected from
        // setup alone, with no idling.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(TabViewController.class, launch).setup();
        assertTrue(ShadowToast.showedToast("Unable to Refresh Data"));
    }

    @Test
    public void moreListMenuPagesTilesAndEmergencyOpenTheirScreens() {
        // commit writes synchronously, so the preferences are empty before the activity reads any
        // of them.
        AppPrefs.prefs.edit().clear().commit(); // a first start, whatever ran before in this process
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        TabViewController activity = Robolectric.buildActivity(TabViewController.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        // the first start shows the onboarding pages, tracking among them on this phone (GPS, ARCore)
        OnboardingDialog onboarding = (OnboardingDialog) activity.getSupportFragmentManager().findFragmentByTag("obvc");
        // Each onboarding page is a JsonObject whose "key" names it.
        assertTrue(onboarding.pages.list.stream().anyMatch(page -> "ob_tracking".equals(((JsonObject) page).getString("key"))));

        // More shows the list of the other modules
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // Item id -1 is expected to bring up tabList, the More list, instead of a fragment.
        nav.setSelectedItemId(-1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.tabList.getVisibility());
        assertEquals("Webcams", ((JsonObject) activity.controllers.get(0)).getString("fragmentTitle"));
        // One adapter row per entry in controllers.
        assertEquals(activity.controllers.size(), activity.tabList.getAdapter().getCount());

        // the menu's pages: preferences, acknowledgements, help
        choose(activity, R.id.menu_preferences);
        ShadowLooper.idleMainLooper();
        assertTrue(visible(activity) instanceof AppFragments.PreferencesFragment);
        choose(activity, R.id.about_acknowledge);
        ShadowLooper.idleMainLooper();
        assertTrue(visible(activity) instanceof AcknowledgementsFragment);
        choose(activity, R.id.help_gps);
        ShadowLooper.idleMainLooper();
        assertTrue(visible(activity) instanceof WebViewController);

        // a home tile opens its module
        nav.setSelectedItemId(0);
        ShadowLooper.idleMainLooper();
        HomeViewController home = (HomeViewController) visible(activity);
        // Clicks the button of each cell whose explain text matches, so exactly one match is
        // expected.
        for (BaseCell cell : home.cells)
            if ("Live views of the mountain".equals(cell.dictionary.getString("baseExplainText")))
                cell.button.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(visible(activity) instanceof CamViewController);

        // at the root, home asks whether to call the emergency contact
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.showEmergencyDialog();
        // getLatestDialog returns the most recently created dialog, which must be the one
        // showEmergencyDialog made.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anExpiredConfigurationShowsOnlyTheExpiredPage() {
        // a configuration fetched once, whose season ended more than 45 days ago
        AppPrefs.putString("configurationDictionary", "<plist><dict><key>settings</key><dict>"
                + "<key>endDate</key><date>2025-04-30T00:00:00Z</date>"
                + "<key>expiredURL</key><string>https://www.powderhorn.example/app-expired.html</string>"
                + "</dict></dict></plist>");
        // The valid date is cleared and the application's onCreate is rerun, so startup runs with
        // the stored configuration already in place.
        AppPrefs.putDate("configurationValidDate", null);
        RuntimeEnvironment.getApplication().onCreate();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        TabViewController activity = Robolectric.buildActivity(TabViewController.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(visible(activity) instanceof WebViewController);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // With the configuration expired, the activity adds no tabs at all and only the web page
        // shows.
        assertEquals(0, nav.getMenu().size()); // no tabs
    }

    @Test
    public void helpPrivacyAndTrackingTipsShowTheirText() throws IOException {
        AppPrefs.prefs.edit().clear().commit(); // a new start, whatever ran before in this process
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        TabViewController activity = Robolectric.buildActivity(TabViewController.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        choose(activity, R.id.help_code);
        ShadowLooper.idleMainLooper();
        // Each help item replaces the previous page, and pageText reads the page now on top.
        assertTrue(pageText(activity).contains("<h2>Using the App</h2>"));
        choose(activity, R.id.help_gps);
        ShadowLooper.idleMainLooper();
        assertTrue(pageText(activity).contains("<h2>GPS Help</h2>"));
        choose(activity, R.id.help_privacy);
        ShadowLooper.idleMainLooper();
        assertTrue(pageText(activity).contains("<h2>Privacy</h2>"));

        // Tracks > Important Tips on Tracking: this resort's winter page, with the 3-D map on this phone
        activity.getSupportFragmentManager().popBackStackImmediate();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(3);
        ShadowLooper.idleMainLooper();
        RecyclerView rows = ((SectionedTableFragment) visible(activity)).recyclerView;
        // Only the rows currently laid out are children, so a row scrolled off the screen would
        // not be found or clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.textLabel);
            if (label != null && "Important Tips on Tracking".contentEquals(label.getText()))
                rows.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        // The page must come from the bundled assets, which pageText then reads to check the
        // heading.
        assertEquals("file:///android_asset/help/Logging_lb_3d.html", shadowOf(((WebViewController) visible(activity)).wView).getLastLoadedUrl());
        assertTrue(pageText(activity).contains("<h2>Tracking Tips</h2>"));
    }

    /** The text of the page on top: the bundled file it opened, or the HTML it was given. */
    private static String pageText(TabViewController activity) throws IOException {
        // Reads the shadow of the web view that belongs to the fragment now shown.
        ShadowWebView web = shadowOf(((WebViewController) visible(activity)).wView);
        // HTML passed directly takes precedence over a loaded URL.
        if (web.getLastLoadDataWithBaseURL() != null)
            return web.getLastLoadDataWithBaseURL().data;
        try (InputStream page = activity.getAssets().open(web.getLastLoadedUrl().replace("file:///android_asset/", ""))) {
            return new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Chooses an item of the main menu as the action bar does: the activity fills a menu at the root. */
    private static void choose(TabViewController activity, int id) {
        // popBackStackImmediate does nothing and returns false when the back stack is already
        // empty.
        activity.getSupportFragmentManager().popBackStackImmediate(); // the main menu is the root's
        // A fresh MenuBuilder is filled by the activity itself, so findItem sees only the items
        // the activity adds at the root.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    private static Fragment visible(TabViewController activity) {
        // The fragment currently in the container, or null if none has been committed.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
