/*
 * Exercises MapScrollViewController, the trail-map tab, with native graphics so that drawn pixels
 * can be read back and compared. openTrailMap grants fine location, launches the activity, selects
 * the third bottom-navigation item and idles while TrailStatus is fetching. centreOn zooms the
 * view around a map point and maps that point to screen coordinates, and pixelAt and tapAt both
 * act on the screen point it returns. The tests cover a tapped run's summary, trail colours by
 * status, the layer switch, the location marker and the off-map warning, the saved map context,
 * bar hiding and the permission prompt.
 */
package com.welriria.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.POWDERHORN.R;
import com.welriria.activity.TabViewController;
import com.welriria.app.TappedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.codec.JsonArray;
import app.codec.JsonObject;
import app.geo.Coordinate;
import app.map.TileMapDrawable;
import app.leaderboard.LogSummaryFragment;
import app.sync.AppPrefs;
import app.sync.LocationTracker;
import stubs.AppTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScrollViewControllerTest {
    /**
     * Kept so tests can reach the activity and pause it after openTrailMap returns.
     */
    private ActivityController<TabViewController> controller;

    /** Starts the app and taps the "Trail Map" tab. */
    private MapScrollViewController openTrailMap() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, so the activity starts with location access already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(TabViewController.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowLooper.idleMainLooper();
        BottomNavigationView nav = controller.get().findViewById(R.id.bottom_navigation);
        // Selects by position, the third item, reading its id from the menu instead of assuming
        // one.
        nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
        ShadowLooper.idleMainLooper();
        // Idles up to 50 more times while TappedAppIdle returns true, which it does while
        // TrailStatus is fetching; each pass also sleeps 20 ms, so this waits about 1 s of real
        // time at most.
        for (int i = 0; i < 50 && TappedAppIdle(); i++)
            ShadowLooper.idleMainLooper();
        return (MapScrollViewController) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static boolean TappedAppIdle() {
        // Interruption is ignored; the sleep gives background fetches real time to progress.
        try { Thread.sleep(20); } catch (InterruptedException e) { }
        return app.main.sync.TrailStatus.getInstance().fetching;
    }

    /** The colour drawn at a map point, with the view centred on it. */
    private static int pixelAt(MapScrollViewController map, float x, float y) {
        float[] p = centreOn(map, x, y);
        // The bitmap matches the view's size, so screen coordinates from centreOn index it
        // directly.
        Bitmap bitmap = Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        map.mapView.draw(new Canvas(bitmap));
        // The float screen point is truncated to whole pixels.
        return bitmap.getPixel((int) p[0], (int) p[1]);
    }

    /** Centres the view on a map point; returns where it shows on the screen. */
    private static float[] centreOn(MapScrollViewController map, float x, float y) {
        // Scale 1 with the focus given as fractions: x is divided by 1100 and y by 1440, the
        // drawable's intrinsic height, so (560, 700) gives about (0.509, 0.486).
        map.mapView.setZoom(1f, x / 1100, y / 1440, map.mapView.scaleType);
        float[] p = { x, y };
        // The image matrix maps drawable coordinates to view coordinates in place.
        map.mapView.getImageMatrix().mapPoints(p);
        return p;
    }

    /** A user's tap at a map point, with the view centred on it; the tap counts once no second tap follows. */
    private void tapAt(MapScrollViewController map, float x, float y) {
        float[] p = centreOn(map, x, y);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same spot 50 ms apart form a tap, and the 500 ms idle lets the
        // gesture detector's double-tap wait run out.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private Fragment top() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void aTapOnARunShowsItsSummaryWhoseMapRowHighlightsTheRun() {
        tapAt(openTrailMap(), 560, 700);  // on Maverick
        LogSummaryFragment summary = (LogSummaryFragment) top();
        String rows = Screens.texts(summary.recyclerView);
        // Rows read as "label\nvalue", and the assertion message prints all rows when any check
        // fails.
        assertTrue(rows, rows.contains("Map\n") && rows.contains("Gradient\n38%") && rows.contains("Difficulty\nBlack Diamond")
                && rows.contains("Elevation\n9,850 ft") && rows.contains("Rise/Fall\n1,600 ft") && rows.contains("Distance\n1.4 mi"));

        // The first row is clicked, which the check above expects to be the Map row.
        summary.recyclerView.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        MapScrollViewController trails = (MapScrollViewController) top();
        assertEquals(MapScrollViewController.VMODE_TRAILS, trails.displayMode);
        // the run is outlined in magenta
        boolean outlined = false;
        // Scans 41 pixels from x = 400 to 440 at y = 420 and stops at the first one that is
        // exactly opaque magenta.
        for (int dx = -20; dx <= 20 && !outlined; dx++)
            outlined = pixelAt(trails, 420 + dx, 420) == 0xFFFF00FF;
        assertTrue(outlined);
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        // Each location is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void trailMapTabShowsTilesTrailsByStatusAndTheOptionsSwitchLayers() {
        MapScrollViewController map = openTrailMap();
        assertNotNull(map);
        TileMapDrawable tiles = (TileMapDrawable) map.mapView.getDrawable();
        // The tiled drawable reports the map's full height of 1440.
        assertEquals(1440, tiles.getIntrinsicHeight());
        assertTrue(map.mapView.getCurrentZoom() >= map.mapView.getMinZoom());
        // a tile away from any trail shows the placeholder art
        assertEquals(0xFFE8EEF2, pixelAt(map, 900, 200));
        assertTrue(tiles.tileCache.size() > 0);
        // Maverick is open and groomed (green line), Bear Claw closed (red line)
        int open = pixelAt(map, 560, 700), closed = pixelAt(map, 820, 1180);
        // Thresholds instead of exact colours: open needs green above 120 and red below 80, closed
        // the reverse with red above 150.
        assertTrue(Color.green(open) > 120 && Color.red(open) < 80);
        assertTrue(Color.red(closed) > 150 && Color.green(closed) < 80);

        // a long press shows the display options; turning closed runs off hides Bear Claw
        map.mapView.performLongClick();
        // The options popup is read from the application's shadow as the most recent popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Switch closedSwitch = popup.getContentView().findViewById(R.id.closedSwitch);
        assertTrue(closedSwitch.isChecked());
        // The click toggles the switch; the preference is false straight afterwards, and a redraw
        // no longer shows the closed run.
        closedSwitch.performClick();
        assertFalse(AppPrefs.getBoolean("showClosed"));
        assertEquals(0xFFE8EEF2, pixelAt(map, 820, 1180));
    }

    @Test
    public void fedLocationShowsMarkerWarnsOutsideAndPositionIsKept() {
        MapScrollViewController map = openTrailMap();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_locateMe);
        // After locate-me, the lowest bit of the tracker's modes must be set.
        assertEquals(1, LocationTracker.getInstance().modes & 1);

        Location inside = fix(39.0625, -108.1489);
        LocationTracker.getInstance().onLocationChanged(inside);
        Coordinate c = new Coordinate(inside);
        // The marker must sit exactly at the session's pointFor the same coordinate, called with 0
        // as its second argument.
        assertEquals(TappedApp.userSession.pointFor(c, 0), map.markerPoint);
        int marker = pixelAt(map, map.markerPoint.x, map.markerPoint.y);
        assertTrue(Color.blue(marker) > 150 && Color.red(marker) < 80);

        // the next fix is off the map: once located again, a warning shows
        map.showMe = true;
        LocationTracker.getInstance().onLocationChanged(fix(39.2, -108.3));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // back on the map, the warning goes, and a later excursion warns again
        LocationTracker.getInstance().onLocationChanged(inside);
        assertFalse(warning.isShowing());
        map.showMe = true;
        LocationTracker.getInstance().onLocationChanged(fix(39.2, -108.3));
        // A later excursion creates a new dialog rather than showing the old one again.
        assertTrue(ShadowDialog.getLatestDialog() != warning && ShadowDialog.getLatestDialog().isShowing());
        // cancelled with back while still off the map, it shows again when the user locates again
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.cancel();
        ShadowLooper.idleMainLooper();
        // Locating again after the cancel is what brings the warning back.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_locateMe);
        LocationTracker.getInstance().onLocationChanged(fix(39.2, -108.3));
        assertTrue(ShadowDialog.getLatestDialog() != cancelled && ShadowDialog.getLatestDialog().isShowing());

        // leaving keeps the map's position and zoom in the preferences
        map.mapView.zoomToPoint(1f, 300, 400);
        controller.pause();
        JsonArray contexts = (JsonArray) AppPrefs.readPlist("trailContext");
        assertEquals(1, contexts.count());
        assertEquals(map.mapView.getCurrentZoom(), ((JsonObject) contexts.get(0)).getFloat("mapScale"), 0.001);
    }

    @Test
    public void barsHideWithTheNavBarAndThePannedMapStaysWhereTheUserLeftIt() {
        MapScrollViewController map = openTrailMap();
        centreOn(map, 600, 900);
        // Each array holds the nine values of the 3x3 image matrix.
        float[] panned = new float[9], after = new float[9];
        map.mapView.getImageMatrix().getValues(panned);
        // untouched for five seconds, the bars hide, the tab bar with them
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.GONE, controller.get().navContainer.getVisibility());
        map.mapView.getImageMatrix().getValues(after);
        // Within 1e-3, hiding the bars leaves the pan and zoom exactly as the user left them.
        assertArrayEquals(panned, after, 1e-3f);
    }

    @Test
    public void locatingWithoutLocationAccessAsksAndContinueRequestsIt() {
        openTrailMap();
        // Denied after the map has opened, so the denial applies only to the locate-me request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_locateMe);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the dialog's Continue choice.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Continue…
        ShadowLooper.idleMainLooper();
        // asked for the first time: the system's request, not the app's settings page
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    }
}
