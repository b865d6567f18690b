package com.welriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.welriria.activity.TabViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.codec.JsonObject;
import app.config.AppImpl;
import app.config.HistoryTicket;
import app.config.SessionUser;
import app.model.Version;
import app.sync.LocationTracker;
import stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class GlympseManagerTest {
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static TabViewController open(String link) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (link != null)
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        TabViewController activity = Robolectric.buildActivity(TabViewController.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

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
        AppImpl session = (AppImpl) gm.glympse;
        await(() -> session.isSessionOpen() && session.users.self.id != null);
        gm.refreshProfile();
        session.getConsent().grant();
        return session;
    }

    /** As a second device: the session forgets its account and signs up anew. */
    private static void switchUser(AppImpl session) throws InterruptedException {
        String before = session.users.self.id;
        session.settings.storeCredentials("", "");
        session.settings.clearToken();
        session.server.runNow();
        await(() -> !before.equals(session.users.self.id));
    }

    @Test
    public void ticketSharedByEmailShowsTheSharersLocationsToTheViewerAndEndsForHim() throws Exception {
        TabViewController activity = open(null);
        TappedApp.isTablet = true;
        GlympseManager gm = GlympseManager.getInstance();
        AppImpl session = signedIn(gm);
        JsonObject to = new JsonObject();
        to.putString("glympseInviteRecipient", "Sam");
        to.putString("glympseInviteAddress", "sam@example.com");
        assertTrue(gm.sendInvite(to));
        await(() -> session.tickets.newestActive() != null && session.tickets.newestActive().getId() != null);
        HistoryTicket mine = session.tickets.newestActive();
        Version invite = mine.records.elementAt(0);
        // the app sent the invite by e-mail: a chooser for the message with the invite link
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sam@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(invite.getCode()));
        await(() -> invite.getState() == 4);
        LocationTracker.getInstance().onLocationChanged(fix(39.0625, -108.1489));
        LocationTracker.getInstance().onLocationChanged(fix(39.0630, -108.1480));
        await(() -> session.eventStore.requestQueue.pending.isEmpty());
        String sharer = session.users.self.id;

        switchUser(session);
        open("powderhorn://rtglympse/" + invite.getCode());
        await(() -> session.users.findUser(sharer) != null && gm.getGroupsData().count() > 0);
        SessionUser friend = (SessionUser) session.users.findUser(sharer);
        await(() -> friend.getScan() != null);
        assertEquals(39.0630, friend.getScan().getLatitude(), 1e-6);
        // the friend is listed among the users followed (the first group, without the app's user)
        app.codec.JsonArray members = (app.codec.JsonArray) ((JsonObject) gm.getGroupsData().get(0)).map.get("glympseGroupMembers");
        assertEquals(sharer, ((JsonObject) members.get(0)).getString("glympseUserID"));
        assertEquals(1, members.size());
    }
}
