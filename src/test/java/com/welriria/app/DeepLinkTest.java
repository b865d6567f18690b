/*
 * Checks how the launcher activity handles app links for mobile tickets, leaderboard groups and
 * sharing invites, and that it ignores other links. open resolves a browsable VIEW intent to its
 * activity through the manifest and launches it. shownDialog then searches the activities the app
 * started for the message dialog and hands back its intent, whose extras carry the title, message
 * and button texts the tests check.
 */
package com.welriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.welriria.activity.MessageDialogController;
import com.welriria.activity.TabViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.config.AppImpl;
import app.config.SessionUsers;
import app.config.TicketCodes;
import app.sync.LeaderboardManager;
import app.sync.TicketManager;
import app.ticket.Ticket;
import stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class DeepLinkTest {

    /** Opens the link as Android delivers it: a VIEW intent resolved to the launcher activity. */
    private TabViewController open(String link) {
        // resolveActivity matches the intent against the manifest's filters; a link that no filter
        // accepted would give null and fail here.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0)
                .activityInfo.getComponentName());
        TabViewController activity = Robolectric.buildActivity(TabViewController.class, view).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Drains the started-activity queue, dropping other activities, and returns the first message
     * dialog intent, or null. Each call consumes what it reads, so a later call sees only newer
     * starts.
     */
    private Intent shownDialog() {
        Application app = RuntimeEnvironment.getApplication();
        Intent shown;
        while ((shown = shadowOf(app).getNextStartedActivity()) != null)
            if (shown.getComponent().getClassName().equals(MessageDialogController.class.getName())) return shown;
        return null;
    }

    @Test
    public void ticketLinkAddsTheTicketAndLoadsIt() throws Exception {
        // Clearing the singleton makes the manager start anew for this test.
        TicketManager.instance = null;
        open("powderhorn://mobileticket?tickcode=PH-1234-07-ab");

        Intent dialog = shownDialog();
        assertEquals("Mobile Ticket", dialog.getStringExtra("title"));
        assertEquals("A New Ticket Is Installed", dialog.getStringExtra("message"));
        Ticket ticket = TicketManager.instance.tickets.get(0);
        assertEquals("PH-1234-07-ab", ticket.ticketCode);
        // The ticket's data arrives from background work; up to 100 rounds of 50 ms, about 5 s,
        // are allowed.
        for (int i = 0; i < 100 && ticket.data == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Adult Day Pass", ticket.data.getString("product"));
        // kept across a restart
        assertEquals("Adult Day Pass", new TicketManager().tickets.get(0).data.getString("product"));

        // The same code again is refused as already saved, and nonsense is refused outright;
        // neither adds a ticket, so the count stays 1.
        open("powderhorn://mobileticket?tickcode=PH-1234-07-ab");
        assertEquals("This Ticket Is Already Saved", shownDialog().getStringExtra("message"));
        open("powderhorn://mobileticket?tickcode=nonsense");
        assertEquals("The Ticket Could Not Be Installed", shownDialog().getStringExtra("message"));
        assertEquals(1, TicketManager.instance.tickets.size());
    }

    @Test
    public void groupJoinLinkAsksToSignInFirst() {
        // With no one signed in, a join link with both ids offers Sign In, whose button broadcasts
        // the leaderboard manager's sign-in request action.
        open("powderhorn://leaderboard?user_group_id=4&user_group_membership_id=9");
        Intent dialog = shownDialog();
        assertEquals("Join Leaderboard Group", dialog.getStringExtra("title"));
        assertEquals("Sign In", dialog.getStringExtra("button1"));
        assertEquals(LeaderboardManager.requestSignInAction, dialog.getStringExtra("broadcast1"));

        // Without the membership id, the generic error message is shown instead.
        open("powderhorn://leaderboard?user_group_id=4");
        assertEquals("An unknown error occurred", shownDialog().getStringExtra("message"));
    }

    @Test
    public void sharingInviteLinkFollowsTheInvite() {
        open("powderhorn://rtglympse/ABC-123");
        assertEquals("A New Glympse is Installed", shownDialog().getStringExtra("message"));
        SessionUsers users = ((AppImpl) GlympseManager.getInstance().glympse).users;
        // The check normalizes the code too, since the invite is stored in normalized form.
        assertTrue(users.invites.contains(TicketCodes.normalize("ABC-123")));
    }

    @Test
    public void unknownLinkDoesNothing() {
        // An unmatched path shows no dialog and leaves the activity's intent without data, and
        // this activity becomes the app's current one.
        TabViewController activity = open("powderhorn://elsewhere/page?x=1");
        assertNull(shownDialog());
        assertNull(activity.getIntent().getData());
        assertEquals(activity, TappedApp.currentActivity);
    }
}
