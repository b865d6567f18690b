package com.welriria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;


import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.POWDERHORN.R;
import com.welriria.apis.HomeViewController;
import com.welriria.app.TappedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class TabViewControllerTest {

    @Test
    public void launcherShowsConfiguredTabsAndHome() {
        // the launcher intent, as Android starts the app
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welriria.POWDERHORN");
        assertNotNull(launch);
        TabViewController activity = Robolectric.buildActivity(TabViewController.class, launch).setup().get();
        ShadowLooper.idleMainLooper();

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        Menu menu = nav.getMenu();
        assertEquals(5, menu.size());
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals("Tracks", menu.getItem(3).getTitle().toString());
        assertEquals("More", menu.getItem(4).getTitle().toString());
        assertEquals(activity, TappedApp.currentActivity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof HomeViewController);
    }

    @Test
    public void homeSaysItIsOfflineWithoutANetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(TabViewController.class, launch).setup();
        assertEquals("Unable to Refresh Data", ShadowToast.getTextOfLatestToast().toString());
    }
}
