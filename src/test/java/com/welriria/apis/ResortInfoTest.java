/*
 * Runs the resort-information screens against feed files in the test runner's data directory:
 * lifts, home tiles, webcams, events, contacts and the More list, and lifts with a status missing
 * or the server stopped. Before each test, freshFeeds drops the singleton managers and copies
 * fresh lift, weather and webcam feeds over any that an earlier test edited. A test may then
 * rewrite a feed before launch starts the activity. tap waits 1.1 s of looper time before each
 * click, and settle runs 30 rounds of 50 ms looper time plus 100 ms real sleep so background loads
 * can finish; row, tile and top find what to check or tap by its visible text.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.welriria.POWDERHORN.R;
import com.welriria.activity.TabViewController;
import com.welriria.app.TappedApp;
import com.welriria.cells.CamImageCell;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import app.leaderboard.CamFragment;
import app.leaderboard.ContactDetailFragment;
import app.leaderboard.EventFragment;
import app.leaderboard.SectionedTableFragment;
import app.sync.CamManager;
import app.sync.EventManager;
import app.sync.FeedLoader;
import app.sync.LiftStatus;
import app.sync.NoticeManager;
import app.ui.BaseCell;
import stubs.AppTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ResortInfoTest {
    /**
     * Feeds are edited here, in the runner's data directory, and restored from stubs/data.
     */
    private static final Path FEEDS = AppTestRunner.dataDir.resolve("content.example/powderhorn");
    private TabViewController activity;

    @Before
    public void freshFeeds() throws Exception {
        // the managers are app-wide singletons: each test starts as a fresh app run does
        LiftStatus.instance = null;
        EventManager.instance = null;
        CamManager.instance = null;
        FeedLoader.instance = null;
        // events.ics is not restored, so the tests that use it write the whole file themselves.
        for (String feed : new String[] {"lifttrails.xml", "weather.json"})
            Files.copy(Path.of("stubs/data/content.example/powderhorn/" + feed), FEEDS.resolve(feed),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Restored because the webcam test rewrites isActive in this file in place.
        Files.copy(Path.of("stubs/data/functions.example/getWebcamFeed"), AppTestRunner.dataDir.resolve("functions.example/getWebcamFeed"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private void launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(TabViewController.class, launch).setup().get();
        settle();
    }

    /** A user's tap: a second after the last (taps within a second are dropped), then the app settles. */
    private static void tap(View view) {
        // 1100 ms is just over the one second within which a second tap would be dropped.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // performClick returns true only when the view handles the click, so a tap on a row
        // without a handler fails here.
        assertTrue(view.performClick());
        settle();
    }

    private static void settle() {
        // In total 1.5 s of looper time and about 3 s of real time, enough for network and parsing
        // threads to post their results.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private View row(String text) {
        // Only rows that are laid out are searched, and the error lists every visible text so a
        // missing row shows what was there.
        RecyclerView list = ((SectionedTableFragment) top()).recyclerView;
        for (int i = 0; i < list.getChildCount(); i++)
            if (Screens.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError(text + " not in " + Screens.texts(list));
    }

    private String openLifts() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(1);
        settle();
        assertTrue(top() instanceof LiftsViewController);
        return Screens.texts(top().getView());
    }

    @Test
    public void liftsTabListsStatesAndOpensDetail() {
        launch();
        String lifts = openLifts();
        // The assertion message is the screen text, so a failure shows what was actually listed.
        assertTrue(lifts, lifts.contains("Front Side") && lifts.contains("Mesa Express") && lifts.contains("Open"));
        assertTrue(lifts, lifts.contains("On Hold (Hours 9:30am-3:30pm). Holding for high winds at the summit"));
        // the feed's lastupdated date is in the title
        assertEquals("Lifts, Dec 16 7:45 AM", activity.getSupportActionBar().getTitle().toString());

        tap(row("Mesa Express"));
        AlertDialog detail = null;
        // Keeps the last AlertDialog still showing among all shown dialogs; if none matches,
        // detail stays null and the next line fails.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog && shown.isShowing())
                detail = (AlertDialog) shown;
        ListView rows = detail.getListView();
        String all = "";
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            all += Screens.texts(rows.getAdapter().getView(i, null, rows));
        assertTrue(all, all.contains("Status\nOpen") && all.contains("Ski Patrol\nYes") && all.contains("6.5 Minutes"));
    }

    @Test
    public void homeTilesShowConditionsCamLiftsEventsAndBanner() throws Exception {
        // Using today's date makes one event fall today, while the 2020 event is in the past, so
        // the tile counts "1 Event Today".
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Files.writeString(FEEDS.resolve("events.ics"), "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART:" + today
                + "T100000\r\nSUMMARY:Torchlight Parade\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\nDTSTART:20200101T100000\r\n"
                + "SUMMARY:Old\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        JSONObject banner = new JSONObject().put("dataType", -2).put("priority", 0).put("validMinutes", 60)
                .put("repeatInterval", 0).put("repeatLimit", 3).put("title", "Road Report")
                .put("message", "Chains required on Mesa Road").put("startTime", "2020-01-01T00:00:00Z");
        // The banner JSON travels as the "u" field of a silent push delivered before launch, so
        // the home screen already has it when built.
        NotificationServiceExtension.deliver(RuntimeEnvironment.getApplication(),
                new PushMessage(new JSONObject().put("silent", true).put("u", banner.toString())));
        settle();
        // the road report has a chain rule for 2WD only
        Path weather = FEEDS.resolve("weather.json");
        // Removes a comma and the object from {"vehicleType": "4WD" up to its first closing brace,
        // leaving only the 2WD chain rule in the road report.
        Files.writeString(weather, Files.readString(weather).replaceAll(",\\s*\\{\"vehicleType\": \"4WD\"[^}]*}", ""));
        launch();
        String home = Screens.texts(top().getView());
        assertTrue(home, home.contains("Trails Open\n38"));
        assertTrue(home, home.contains("2/4\nOpen"));
        assertTrue(home, home.contains("1 Event Today"));
        assertTrue(home, home.contains("Road Report\nChains required on Mesa Road"));

        // a tile update rebuilds the tiles: only the new ones listen for their data, as many as before
        int listening = cellReceivers();
        TappedApp.broadcastAction(NoticeManager.tileUpdatedAction);
        settle();
        assertEquals(listening, cellReceivers());
    }

    /** The home tiles' receivers registered for broadcasts. */
    @SuppressWarnings("unchecked")
    private static int cellReceivers() throws Exception {
        // Reads LocalBroadcastManager's private receiver map by reflection; its keys are the
        // registered receivers.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        int count = 0;
        for (BroadcastReceiver registered : ((Map<BroadcastReceiver, ?>) receivers.get(TappedApp.localBroadcastManager)).keySet())
            if (registered.getClass().getEnclosingClass() == BaseCell.class)
                count++;
        return count;
    }

    private View tile(String text) {
        for (View cell : ((HomeViewController) top()).cells)
            if (Screens.texts(cell).contains(text))
                return ((app.ui.BaseCell) cell).button;
        throw new AssertionError(text);
    }

    @Test
    public void webcamTileShowsShortNameAndEachCamPageItsOwnStill() throws Exception {
        Path feed = AppTestRunner.dataDir.resolve("functions.example/getWebcamFeed");
        // Turns every inactive cam active, so the pager is expected to hold three pages.
        Files.writeString(feed, Files.readString(feed).replace("\"isActive\": false", "\"isActive\": true"));
        launch();
        CamImageCell cam = null;
        for (app.ui.BaseCell cell : ((HomeViewController) top()).cells)
            if (cell instanceof CamImageCell)
                cam = (CamImageCell) cell;
        assertTrue(Screens.texts(cam), Screens.texts(cam).startsWith("Base\n"));
        // The tile's image must already have a bitmap after launch has settled.
        assertNotNull(((BitmapDrawable) cam.imageView.getDrawable()).getBitmap());
        tap(cam.button);
        assertTrue(top() instanceof CamViewController);
        ViewPager pager = top().getView().findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            settle();
            CamFragment shown = null;
            // The pager keeps several child fragments at once, so the page is matched by camIndex
            // instead of by position.
            for (Fragment page : top().getChildFragmentManager().getFragments())
                if (((CamFragment) page).camIndex == i)
                    shown = (CamFragment) page;
            // assertSame requires the very Bitmap object that CamManager holds for that index, not
            // merely one with the same pixels.
            assertSame(CamManager.getInstance().getCamImage(i), ((BitmapDrawable) shown.imageView.getDrawable()).getBitmap());
        }
    }

    @Test
    public void eventsTileListsTodaysEventsAndARowShowsItsDetail() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Two events today, at 15:30 and 10:00, so the tile reads "2 Events Today"; the first also
        // carries a description, a URL and an image.
        Files.writeString(FEEDS.resolve("events.ics"), "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART:" + today
                + "T153000\r\nSUMMARY:Apres Ski Live Music\r\nDESCRIPTION:Bands on the deck\r\n"
                + "URL:https://www.powderhorn.example/events/apres\r\n"
                + "IMAGE;VALUE=URI:https://content.example/powderhorn/events/apres.png\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nDTSTART:" + today + "T100000\r\nSUMMARY:Snowshoe Tour\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        launch();
        tap(tile("2 Events Today"));
        assertTrue(top() instanceof EventsViewController);
        assertTrue(Screens.texts(top().getView()).contains("Snowshoe Tour"));
        tap(row("Apres Ski Live Music"));
        EventFragment event = (EventFragment) top();
        // The event's image is expected to be 64 pixels wide.
        assertEquals(64, event.image.getWidth());
        assertSame(event.image, ((BitmapDrawable) ((ImageView) event.getView().findViewById(R.id.cellImage)).getDrawable()).getBitmap());
        WebView description = event.getView().findViewById(R.id.webText);
        // The description HTML must end with the event's DESCRIPTION text.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.endsWith("Bands on the deck"));
        tap(row("More Information"));
        // The web page opens with the event's URL passed in its arguments under kURL.
        assertEquals("https://www.powderhorn.example/events/apres", ((WebViewController) top()).args.getString(WebViewController.kURL));
    }

    @Test
    public void contactAndLinkRowsOpen() {
        launch();
        tap(tile("Contacts"));
        assertTrue(top() instanceof ContactDetailFragment);
        assertTrue(Screens.texts(top().getView()).contains("Guest Services"));
        tap(row("(970) 555-0100.  Tap to place a call"));
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // getNextStartedActivity returns and removes the next started intent, so the check below
        // sees the following one.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(970) 555-0100", dial.getDataString());
        tap(row("Go to web page"));
        assertTrue(top() instanceof WebViewController);

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(-1);
        settle();
        ListView more = activity.findViewById(R.id.tab_list);
        // Clicks position 1 of the More list, expected to open SchoolViewController.
        more.performItemClick(null, 1, 1);
        settle();
        assertTrue(top() instanceof SchoolViewController);
        tap(row("Call the Ski School"));
        assertEquals("tel:+19705550117", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(row("Group Lessons"));
        assertTrue(top() instanceof WebViewController);
    }

    @Test
    public void liftFeedMissingStatusOrServerDownLeavesLiftsUnknown() throws Exception {
        // The second lift has no status attribute, while the ones before and after it do.
        Files.writeString(FEEDS.resolve("lifttrails.xml"), "<lifttrails lastupdated=\"12/16/2026 07:45 AM\">"
                + "<lift type=\"lift\" id=\"1\" status=\"Open\" location=\"front\"/>"
                + "<lift type=\"lift\" id=\"3\" location=\"back\"/>"
                + "<lift type=\"lift\" id=\"4\" status=\"Open\" location=\"base\"/></lifttrails>");
        launch();
        String lifts = openLifts();
        // the parse stops at the lift without a status: what came before it stays
        assertTrue(lifts, lifts.contains("Mesa Express\nOpen"));
        assertTrue(lifts, lifts.contains("Grand View Double\nUnknown"));
        assertEquals("Lift status information may be incomplete", ShadowToast.getTextOfLatestToast());
        // When the lift data is incomplete, the title drops the updated time.
        assertEquals("Lifts", activity.getSupportActionBar().getTitle().toString());

        AppTestRunner.stopServer();
        // the server is gone, with the connections kept open to it
        app.sync.ApiClient.client.connectionPool().evictAll();
        // The finally block restarts the server, so later tests have it even when an assertion
        // here fails.
        try {
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(R.id.menu_generalrefresh);
            settle();
            String after = Screens.texts(top().getView());
            // After the failed refresh, lifts that showed Open before now read Unknown and the
            // same warning toast appears.
            assertTrue(after, after.contains("Mesa Express\nUnknown"));
            assertEquals("Lift status information may be incomplete", ShadowToast.getTextOfLatestToast());
        } finally {
            AppTestRunner.startServer();
        }
    }
}
