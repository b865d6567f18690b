/*
 * Exercises location sharing against the test runner's servers. Invites are sent by e-mail and
 * followed through links, groups are joined, shared tickets are extended and expired, and a
 * sharer's position is checked on the trail map. Each test resets the sharing manager and tracker
 * singletons, launches the activity and polls with await while background work runs. One session
 * object plays both sides: after the sharer acts, switchUser clears its credentials and token, so
 * it signs up as a new user who then opens the sharer's link. Two tests shorten the saved
 * profile's glympseDuration and set it back to 14400 at their end.
 */
package com.welriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import app.sync.ProfileManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.POWDERHORN.R;
import com.welriria.activity.TabViewController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.codec.JsonObject;
import app.config.AppImpl;
import app.config.HistoryTicket;
import app.config.SessionUser;
import app.geo.MapPosition;
import app.leaderboard.GlympseSharingController;
import app.leaderboard.MapViewController;
import app.location.LocationFix;
import com.welriria.apis.MapScrollViewController;
import app.leaderboard.SectionedTableFragment.IndexPath;
import app.model.Version;
import app.sync.AppPrefs;
import app.sync.LocationTracker;
import stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class GlympseManagerTest {
    /** Each test is a new run of the app: its singletons start anew. */
    @Before
    public void newProcess() {
        // Cleared so that the next getInstance in a test builds new instances instead of reusing
        // another test's.
        GlympseManager.instance = null;
        LocationTracker.instance = null;
    }

    /**
     * Polls up to 200 times, sleeping 25 ms and idling the main looper each time, about 5 s in
     * all, then fails the test if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * With a link, the launch intent becomes a VIEW intent carrying that data; null gives a plain
     * launch.
     */
    private static TabViewController open(String link) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (link != null)
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        TabViewController activity = Robolectric.buildActivity(TabViewController.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Accuracy 10 m, stamped with the current time; callers age it through setTime.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The app's user, signed in to the sharing server, sharing allowed. */
    private static AppImpl signedIn(GlympseManager gm) throws InterruptedException {
        // Waits until the session is open and the user's id is assigned before refreshing the
        // profile and granting consent.
        AppImpl session = (AppImpl) gm.glympse;
        await(() -> session.isSessionOpen() && session.users.self.id != null);
        gm.refreshProfile();
        session.getConsent().grant();
        return session;
    }

    /** As a second device: the session forgets its account and signs up anew. */
    private static void switchUser(AppImpl session) throws InterruptedException {
        // before must not be null. After runNow, the wait ends once the session's own user id
        // differs from the old one.
        String before = session.users.self.id;
        session.settings.storeCredentials("", "");
        session.settings.clearToken();
        session.server.runNow();
        await(() -> !before.equals(session.users.self.id));
    }

    /** The device's contacts: the one picked is Sam, sam@example.com. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Every query returns the same single row of display name and e-mail address, whatever the
         * URI, projection or selection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor contact = new MatrixCursor(new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS });
            contact.addRow(new Object[] { "Sam", "sam@example.com" });
            return contact;
        }

        /**
         * The remaining operations do nothing; the test only reads.
         */
        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The trail map's Location Sharing screen. */
    private static GlympseSharingController sharingScreen(TabViewController activity) {
        // Grants location permission, selects the menu item at position 2 by its id
        // (setSelectedItemId takes an id), clicks the sharing menu entry and returns the fragment
        // now in the container.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId()); // the trail map, whose menu opens sharing
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.menu_glympse);
        ShadowLooper.idleMainLooper();
        return (GlympseSharingController) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void ticketSharedByEmailFromTheSharingScreenMarksTheSharerOnTheViewersMap() throws Exception {
        TabViewController activity = open(null);
        // isTablet is static, so it stays set for whatever runs after until something sets it
        // again.
        TappedApp.isTablet = true; // a tablet: the invite goes to an e-mail address
        GlympseManager gm = GlympseManager.getInstance();
        AppImpl session = (AppImpl) gm.glympse;
        await(() -> session.isSessionOpen() && session.users.self.id != null);
        // Share Privately: the app account is made first, then consent is asked, then a contact picked
        GlympseSharingController screen = sharingScreen(activity);
        // Tapping section 0, row 2 three times walks the steps. The first tap shows the account
        // prompt; once the account exists, the second shows the consent alert; once consent is
        // granted, the third opens the recipient dialog.
        screen.tappedAt(new IndexPath(0, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Create
        ShadowLooper.idleMainLooper();
        // The account form is the dialog of the fragment tagged dialog.
        AlertDialog account = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) account.findViewById(R.id.displayName)).setText("Alex");
        ((EditText) account.findViewById(R.id.email)).setText("alex@mail.example");
        ((EditText) account.findViewById(R.id.password)).setText("secret-alex");
        // The neutral button submits the filled form; the wait ends when the profile has a uid.
        account.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> ProfileManager.instance.getUid() != null);
        screen.tappedAt(new IndexPath(0, 2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // I Consent
        await(() -> session.getConsent().isGranted());
        screen.tappedAt(new IndexPath(0, 2));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("glympseRecipient")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Choose Contact
        ShadowLooper.idleMainLooper();
        // Registered before the pick result is delivered, so the app's lookup of the returned
        // e-mail URI reaches this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pick is answered with the e-mail content URI ending in 1; the provider gives back
        // its one row.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "1")));
        // The ticket needs a server id. Its first record holds the invite code used in both the
        // e-mail text and the viewer's link.
        await(() -> session.tickets.newestActive() != null && session.tickets.newestActive().getId() != null);
        HistoryTicket mine = session.tickets.newestActive();
        Version invite = mine.records.elementAt(0);
        // the app sent the invite by e-mail: a chooser for the message with the invite link
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sam@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(invite.getCode()));
        // The invite's state must reach 4 before any fix is sent.
        await(() -> invite.getState() == 4);
        // the sharer's last fixes are ten minutes old
        Location older = fix(39.0625, -108.1489), last = fix(39.0630, -108.1480);
        // older is 601 s old and last 600 s, so last is the newer fix and the one the viewer must
        // see: 39.0630, -108.1480.
        older.setTime(older.getTime() - 601000);
        last.setTime(last.getTime() - 600000);
        LocationTracker.getInstance().onLocationChanged(older);
        LocationTracker.getInstance().onLocationChanged(last);
        // An empty request queue means both fixes went out before the user switches.
        await(() -> session.eventStore.requestQueue.pending.isEmpty());
        String sharer = session.users.self.id;

        // The same session becomes a new user, who opens the invite link on a second activity.
        switchUser(session);
        TabViewController viewer = open("powderhorn://rtglympse/" + invite.getCode());
        // The sharer must be among the known users, and at least one group must exist, before its
        // last position is checked.
        await(() -> session.users.findUser(sharer) != null && gm.getGroupsData().count() > 0);
        SessionUser friend = (SessionUser) session.users.findUser(sharer);
        await(() -> friend.getScan() != null);
        assertEquals(39.0630, friend.getScan().getLatitude(), 1e-6);
        // the friend is listed among the users followed (the first group, without the app's user)
        app.codec.JsonArray members = (app.codec.JsonArray) ((JsonObject) gm.getGroupsData().get(0)).map.get("glympseGroupMembers");
        assertEquals(sharer, ((JsonObject) members.get(0)).getString("glympseUserID"));
        assertEquals(1, members.size());

        // picked from the sharing screen's followed users, the friend is marked on the trail map
        sharingScreen(viewer).tappedAt(new IndexPath(1, 0));
        ShadowLooper.idleMainLooper();
        // The trail map has replaced the sharing screen in the container.
        MapScrollViewController map = (MapScrollViewController) viewer.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        LocationFix seen = new LocationFix();
        seen.latitude = 39.0630;
        seen.longitude = -108.1480;
        // locate turns the friend's coordinates into a map index and a point. The marker is the
        // first callout on that map, an 80 by 80 rect at that point.
        MapPosition at = TappedApp.userSession.locate(seen);
        JsonObject marker = (JsonObject) map.calloutLists[at.mapIndex].get(0).get(MapViewController.kLocatableDictionary);
        assertEquals("{{" + at.point.x + "," + at.point.y + "},{80,80}}", marker.getString("rect"));
        // The label is the display name entered at sign-up plus the age of the last fix: 600 s is
        // 10 min, and 11 allows for time passing during the test.
        assertTrue(marker.getString("name"), marker.getString("name").matches("Alex \\[1[01] min ago]"));
    }

    @Test
    public void groupJoinedByTwoUsersThroughItsLinkListsBoth() throws Exception {
        open(null);
        GlympseManager gm = GlympseManager.getInstance();
        AppImpl session = signedIn(gm);
        // The group is then looked up by the name after the !.
        open("powderhorn://rtglympse/!Racers");
        await(() -> gm.getGroupData("Racers") != null);
        String first = session.users.self.id;
        switchUser(session);
        open("powderhorn://rtglympse/!Racers");
        // After the switch, the same link joins the second user. Members are listed in join order:
        // the first user, then the second.
        await(() -> gm.getGroupData("Racers") != null
                && ((app.codec.JsonArray) gm.getGroupData("Racers").map.get("glympseGroupMembers")).size() == 2);
        app.codec.JsonArray members = (app.codec.JsonArray) gm.getGroupData("Racers").map.get("glympseGroupMembers");
        assertEquals(first, ((JsonObject) members.get(0)).getString("glympseUserID"));
        assertEquals(session.users.self.id, ((JsonObject) members.get(1)).getString("glympseUserID"));
    }

    @Test
    public void groupJoinedByLinkIsJoinedWhenTheAppIsLeftAtOnce() throws Exception {
        // the phone has a messaging app, which the app offers for inviting others to the group
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        // An activity handling SENDTO with the smsto scheme is registered, so the package manager
        // can resolve it.
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sms, smsto);
        TappedApp.isTablet = false;
        // Kept as a controller so that the test drives the lifecycle itself.
        ActivityController<TabViewController> app = Robolectric.buildActivity(TabViewController.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        GlympseManager gm = GlympseManager.getInstance();
        signedIn(gm);
        // the group's link reaches the running app, which the user then leaves
        app.get().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("powderhorn://rtglympse/!Skiers")));
        // The intent is set without newIntent, and one resume follows before pause, stop and
        // destroy; the group must still be joined after that.
        app.pause().resume().pause().stop().destroy();
        await(() -> gm.getGroupData("Skiers") != null);
    }

    /** A ticket shared with Sam by e-mail from a tablet, its invite sent. */
    private static HistoryTicket sentToSam(GlympseManager gm, AppImpl session) throws InterruptedException {
        // Recipient name and address as the invite dialog fills them. isTablet is set to true for
        // the e-mail invite and stays true afterwards.
        JsonObject to = new JsonObject();
        to.putString("glympseInviteRecipient", "Sam");
        to.putString("glympseInviteAddress", "sam@example.com");
        TappedApp.isTablet = true;
        gm.sendInvite(to);
        await(() -> session.tickets.newestActive() != null && session.tickets.newestActive().getId() != null);
        HistoryTicket mine = session.tickets.newestActive();
        // Returns only once the ticket has an id and its first record has reached state 4.
        await(() -> mine.records.elementAt(0).getState() == 4);
        return mine;
    }

    @Test
    public void extendedTicketEndsLaterAndExpiredOneEndsForTheViewer() throws Exception {
        TabViewController activity = open(null);
        GlympseManager gm = GlympseManager.getInstance();
        AppImpl session = signedIn(gm);
        HistoryTicket mine = sentToSam(gm, session);
        long end = mine.getEndTime();
        // the sharing screen's ticket row offers Extend and Expire
        GlympseSharingController screen = sharingScreen(activity);
        // Section 3, row 0 is the ticket row; item 0 of its action dialog extends the ticket and
        // item 1 expires it.
        screen.tappedAt(new IndexPath(3, 0));
        screen.actionDialog.getListView().performItemClick(null, 0, 0); // Extend
        // Both waits also require an empty request queue, so each change has reached the server
        // before the next step.
        await(() -> mine.getEndTime() > end && session.eventStore.requestQueue.pending.isEmpty());
        screen.tappedAt(new IndexPath(3, 0));
        screen.actionDialog.getListView().performItemClick(null, 1, 1); // Expire
        await(() -> mine.getState() == 64 && session.eventStore.requestQueue.pending.isEmpty());
        // Code and sharer id are read before switchUser changes the session's own id.
        String code = mine.records.elementAt(0).getCode(), sharer = session.users.self.id;

        switchUser(session);
        open("powderhorn://rtglympse/" + code);
        await(() -> session.users.findUser(sharer) != null && session.users.findUser(sharer).getTicket() != null);
        // The new user following the link must see the sharer's ticket at state 64, the state it
        // reached after Expire.
        await(() -> session.users.findUser(sharer).getTicket().getState() == 64);
    }

    @Test
    public void ticketPastItsEndTimeExpiresOnItsOwn() throws Exception {
        open(null);
        // Saved before the manager is created, so the new manager starts after the 1 s duration is
        // stored.
        JsonObject profile = (JsonObject) AppPrefs.readPlist("gProfile");
        profile.set("glympseDuration", 1); // one second
        AppPrefs.savePlist("gProfile", profile);
        GlympseManager gm = GlympseManager.getInstance();
        AppImpl session = signedIn(gm);
        JsonObject to = new JsonObject();
        to.putString("glympseInviteAddress", "sam@example.com");
        gm.sendInvite(to);
        await(() -> session.tickets.newestActive() != null && session.tickets.newestActive().getId() != null);
        HistoryTicket mine = session.tickets.newestActive();
        // Right after sending, the ticket is in state 16.
        assertEquals(16, mine.getState());
        Thread.sleep(1100); // past its end on the server's clock too; then its timer comes due
        // The 1.1 s real sleep passes the end time on any real clock, and the 2 s idle runs the
        // main-looper timers due by then; the ticket must then be at 64.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(64, mine.getState());
        profile.set("glympseDuration", 14400); // the settings outlive this test
        AppPrefs.savePlist("gProfile", profile);
    }

    @Test
    public void ticketExtendedOfflineExpiresAtItsNewEndTime() throws Exception {
        TabViewController activity = open(null);
        JsonObject profile = (JsonObject) AppPrefs.readPlist("gProfile");
        profile.set("glympseDuration", 2); // two seconds, and two more when extended
        AppPrefs.savePlist("gProfile", profile);
        GlympseManager gm = GlympseManager.getInstance();
        AppImpl session = signedIn(gm);
        HistoryTicket mine = sentToSam(gm, session);
        GlympseSharingController screen = sharingScreen(activity);
        // One second of the 2 s duration passes before the sharing host goes offline.
        Thread.sleep(1000);
        // a second on, the sharing service can't be reached: its host answers nothing but 404
        stubs.StandInServer.Api sharing = AppTestRunner.server.apis.remove("api.glympse.com");
        try {
            // offline, the extension holds on the device: the ticket runs past its old end, to the new one
            screen.tappedAt(new IndexPath(3, 0));
            screen.actionDialog.getListView().performItemClick(null, 0, 0); // Extend
            // Forty rounds of a 100 ms sleep and a 100 ms idle give about 4 s. With the second
            // already slept, that is about 5 s after sending, past the extended end of 2 + 2 s.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(64, mine.getState());
        } finally {
            AppTestRunner.server.apis.put("api.glympse.com", sharing);
            profile.set("glympseDuration", 14400);
            AppPrefs.savePlist("gProfile", profile);
        }
    }
}
