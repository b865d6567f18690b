/*
 * Drives the leaderboard screens of TabViewController through Robolectric against the test
 * runner's servers. The tests create and sign into accounts, post day logs, check how the board
 * ranks them and manage groups. start builds the activity and signs out any account left by an
 * earlier test, because ProfileManager and LeaderboardManager are shared singletons. Helpers open
 * the board and settings screens, read list rows as "|"-joined text, tap rows by label, fill the
 * account dialog and post logs. After each step they run the main looper, polling until background
 * network work has finished.
 */
package app.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welriria.POWDERHORN.R;
import com.welriria.activity.TabViewController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.codec.DataNumber;
import app.codec.DateValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.sync.AppPrefs;
import app.sync.LeaderboardManager;
import app.sync.ProfileManager;
import stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class LeaderboardTest {
    /**
     * The nano-time in base 36, appended to every user and group name so this run's rows can be
     * told apart from those other tests left on the shared server.
     */
    private final String id = Long.toString(System.nanoTime(), 36);
    private ActivityController<TabViewController> controller;
    private TabViewController activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(TabViewController.class).setup();
        activity = controller.get();
        // the sign-in service outlives a test's app: start signed out
        if (ProfileManager.instance.getUid() != null)
            ProfileManager.instance.auth.signOut();
        // Runs the sign-out callbacks before the test starts tapping.
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks, delayed ones included, that fall due within the next 1100 ms
        // of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls for up to 10 s of wall time. Each round runs 50 ms of main-looper time and then
        // sleeps 20 ms so background threads can progress. The assertion fails with "timed out"
        // once the deadline passes, and the closing idle lets callbacks posted by the finished
        // work run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        idle();
    }

    /** Opens the leaderboard as the Tracks screen's "leader" row does. */
    private LeaderboardFragment openBoard() {
        LeaderboardFragment board = new LeaderboardFragment();
        // The title goes into the argument bundle the fragment already holds, before the fragment
        // is shown.
        board.getArguments().putString("pageTitle", "Leaderboard");
        activity.showFragment(board);
        idle();
        return board;
    }

    private static List<String> rows(SectionedTableFragment table) {
        RecyclerView list = table.getView().findViewById(R.id.recycle);
        // Measuring and laying out the list at 1000 by 20000 pixels makes it bind a child view for
        // each row that fits. A list that was never laid out has no children to read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(text(list.getChildAt(i)));
        return texts;
    }

    /**
     * A TextView gives its text, a ViewGroup gives the non-empty texts of its descendants in order
     * joined by "|", and any other view gives an empty string. A board row therefore reads like
     * "1|Me|984|1|3".
     */
    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder b = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String t = text(((android.view.ViewGroup) view).getChildAt(i));
                if (!t.isEmpty())
                    b.append(b.length() > 0 ? "|" : "").append(t);
            }
        return b.toString();
    }

    private LeaderboardSettingsFragment openSettings(LeaderboardFragment board) {
        board.getView().findViewById(R.id.poststate).performClick();
        idle();
        List<androidx.fragment.app.Fragment> shown = activity.getSupportFragmentManager().getFragments();
        // The screen just opened is the last fragment in the manager's list.
        return (LeaderboardSettingsFragment) shown.get(shown.size() - 1);
    }

    private void tapRow(SectionedTableFragment table, String label) {
        RecyclerView list = table.getView().findViewById(R.id.recycle);
        // Laying out the list first makes sure the child views exist before they are searched.
        rows(table);
        // The first row whose text starts with the label is clicked. "Signed In" does not match
        // the "Not Signed In" row, whose text starts differently.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i)).startsWith(label)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        throw new AssertionError(label + " not in " + rows(table));
    }

    private AlertDialog accountDialog() {
        // The account dialog is the DialogFragment added under the tag "dialog".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return (AlertDialog) dialog.getDialog();
    }

    /** Fills the sign-in dialog and presses one of its buttons. */
    private void submit(String name, String email, String password, int button) {
        AlertDialog dialog = accountDialog();
        ((EditText) dialog.findViewById(R.id.displayName)).setText(name);
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // As the callers use them, the neutral button creates a new account and the positive
        // button signs in or saves changes.
        dialog.getButton(button).performClick();
    }

    private String createAccount(LeaderboardSettingsFragment settings, String name) {
        tapRow(settings, "Not Signed In");
        // The e-mail and password are built from the name, so signIn can rebuild the same password
        // later.
        submit(name, name + "@mail.example", "secret-" + name, AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> LeaderboardManager.instance.isSignedIn());
        // The uid is read only after LeaderboardManager reports that the session is signed in.
        return ProfileManager.instance.getUid();
    }

    private void signOut(LeaderboardSettingsFragment settings) {
        tapRow(settings, "Signed In");
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the second option of the list shown for the signed-in row, then confirms with the
        // positive button of the dialog that follows.
        shadowOf(options).performItemClick(1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A day's log as the track screen hands it on: one run per vertical drop (m), 60 s each. */
    private static JsonObject dayLog(double... drops) {
        JsonObject log = new JsonObject();
        log.put("logDate", new DateValue(new Date()));
        List<JsonObject> runs = new ArrayList<>();
        // The start time is in seconds, less the constant 978307200 and one more hour. Each run
        // starts 600 s after the one before, so three runs start 600, 1200 and 1800 s after it.
        double start = System.currentTimeMillis() / 1000.0 - 978307200 - 3600;
        for (double drop : drops) {
            JsonObject run = new JsonObject();
            run.put("trackStartTime", new DataNumber(start += 600));
            run.put("trackDuration", new DataNumber(60.0));
            run.put("trackDrop", new DataNumber(drop));
            // Distance and top speed follow the drop: a drop of 400 gives 1200 and 20.
            run.put("trackDistance", new DataNumber(drop * 3));
            run.put("trackMaxSpeed", new DataNumber(drop / 20));
            runs.add(run);
        }
        log.put("logRuns", new JsonArray(runs.toArray(new JsonObject[0])));
        return log;
    }

    private static void post(JsonObject log) {
        LeaderboardManager.instance.saveLog(log, true);
        // The post counts as done once uploadingLog is false again.
        waitFor(() -> !LeaderboardManager.instance.uploadingLog);
    }

    /** The password kept in the stored profile, if any. */
    private static String storedPassword() {
        // Returns null when the profile stored under "firebaseID" holds no password.
        return ((JsonObject) AppPrefs.readPlist("firebaseID")).getString("password");
    }

    /** Selects a tab and waits for the board it asks for. */
    private static void selectTab(com.google.android.material.tabs.TabLayout tabs, int index) {
        tabs.getTabAt(index).select();
        // Waits until the HTTP client has no call running, so the board holds the rows for the
        // chosen tab.
        waitFor(() -> app.sync.ApiClient.client.dispatcher().runningCallsCount() == 0);
    }

    @Test
    public void twoAccountsPostDaysAndTheBoardRanksThemWithTheMeRow() {
        LeaderboardFragment board = openBoard();
        LeaderboardSettingsFragment settings = openSettings(board);
        String ann = "Ann" + id, bob = "Bob" + id;
        createAccount(settings, ann);
        // The new account's password is not kept in the stored profile.
        assertNull(storedPassword());
        // the day saved again while its first upload waits for the server is sent after it
        synchronized (AppTestRunner.server.apis.get("leaderboards.example")) {
            LeaderboardManager.instance.saveLog(dayLog(400), true);
            LeaderboardManager.instance.saveLog(dayLog(400, 300), true);
        }
        // The wait ends once no upload is running and no pending log remains under
        // "leadPendingLog".
        waitFor(() -> !LeaderboardManager.instance.uploadingLog && AppPrefs.readPlist("leadPendingLog") == null);
        signOut(settings);
        createAccount(settings, bob);
        // Bob's day has three runs of 100, so 300 in all.
        post(dayLog(100, 100, 100));
        // a changed password is not kept on the device either
        tapRow(settings, "Signed In");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0); // Account Settings
        idle();
        // Saves the new details, including a new password, with the positive button.
        submit(bob, bob + "@mail.example", "new-" + bob, AlertDialog.BUTTON_POSITIVE);
        idle();
        assertNull(storedPassword());
        // Back leaves the settings screen and returns to the board.
        activity.onBackPressed();
        idle();

        // Ann's day ends as the runs 400 and 300, 700 over 2 runs, and Bob's as 300 over 3 runs.
        // The vertical figures 2,296 and 984 are 700 and 300 each multiplied by 3.28. The columns
        // after the name are vertical, days and runs.
        String a = "|" + ann + "|2,296|1|2", b = "|" + bob + "|984|1|3";
        String[][] expected = {
                // Vert: Ann first; Days: both one day, a tie; Runs: Bob first. Bob is Me.
                {"2|Me|984|1|3", "1" + a, "2" + b}, {"1|Me|984|1|3", "1" + a, "1" + b}, {"1|Me|984|1|3", "1" + b, "2" + a}};
        // The same rows are expected under each of the four interval tabs.
        for (int span = 0; span < 4; span++) {
            selectTab(board.intervalTabs, span);
            for (int type = 0; type < 3; type++) {
                selectTab(board.leaderTypeTabs, type);
                List<String> shown = rows(board);
                // users of the other tests may be on the board too
                shown.removeIf(row -> !row.contains(id) && !row.contains("|Me|"));
                Date now = new Date();
                // the season span may be in the past or ahead of today
                boolean today = !now.before(board.seasonStart) && now.before(board.seasonEnd);
                // rows in rank order, equal ranks in either order
                shown.subList(1, shown.size()).sort(null);
                // The list from index 1 onward is sorted as text, so the Me row stays first and
                // the rest go by rank, with tied rows by name. For example, in the Days tab
                // "1|Ann…" sorts before "1|Bob…". When today falls outside the season shown, no
                // row is expected, not even the Me row.
                assertEquals(today ? List.of(expected[type]) : List.of(), shown);
            }
        }
    }

    private void signIn(LeaderboardSettingsFragment settings, String name, String password) {
        tapRow(settings, "Not Signed In");
        // An empty display name with the positive button signs into an existing account.
        submit("", name + "@mail.example", password, AlertDialog.BUTTON_POSITIVE);
        idle();
    }

    private static TextView dialogText(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Picks a menu item as the user does, from the options menu of the screen on top. */
    private void menu(int item, int subItem) {
        // The activity fills a fresh menu as it would for the options panel. The item itself, or
        // the entry at subItem in its submenu when subItem is 0 or more, is then passed to
        // onMenuItemSelected.
        android.view.Menu options = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, options);
        android.view.MenuItem picked = options.findItem(item);
        if (subItem >= 0)
            picked = picked.getSubMenu().getItem(subItem);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, picked);
        idle();
    }

    private static List<String> names(LeaderboardFragment board) {
        // Clearing lastUpdated and waiting for refresh(1) to set it again makes the rows come from
        // a new fetch. The second "|" field of each non-blank row is the name, so "1|Me|984|1|3"
        // gives "Me".
        LeaderboardManager.instance.lastUpdated = null;
        LeaderboardManager.instance.refresh(1);
        waitFor(() -> LeaderboardManager.instance.lastUpdated != null);
        List<String> names = new ArrayList<>();
        for (String row : rows(board))
            if (!row.isBlank())
                names.add(row.split("\\|")[1]);
        return names;
    }

    @Test
    public void groupsFilterTheBoardAndMembersAreAddedRemovedAndLeave() {
        LeaderboardFragment board = openBoard();
        selectTab(board.intervalTabs, 0);
        // Kept final so the lambdas can read it, while settings is reassigned later.
        final LeaderboardSettingsFragment first = openSettings(board);
        LeaderboardSettingsFragment settings = first;
        String ann = "Ann" + id, bob = "Bob" + id, group = "Racers" + id;
        createAccount(settings, bob);
        // Each account posts one day, so both appear on the board.
        post(dayLog(100));
        signOut(settings);
        createAccount(settings, ann);
        post(dayLog(200));

        // Ann creates a group and adds Bob by e-mail
        menu(R.id.leaderGroup, -1);
        dialogText(R.id.groupName).setText(group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings list shows the new group as created by the signed-in user.
        waitFor(() -> rows(first).contains(group + "|Created by me"));
        tapRow(settings, group);
        GroupMembersFragment members = (GroupMembersFragment) activity.getSupportFragmentManager().getFragments()
                .get(activity.getSupportFragmentManager().getFragments().size() - 1);
        menu(R.id.leaderGroupMember, -1);
        // The member is added by an e-mail address typed into the phone field.
        dialogText(R.id.phone).setText(bob + "@mail.example");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(members).contains(bob + "|Pending"));
        // the owner's swipe removes the member, not the group; Bob is added again
        members.removeItemAt(new SectionedTableFragment.IndexPath(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The swipe at section 0, row 1 hit Bob's row below the owner's and was confirmed with the
        // positive button. The wait ends once that row is gone.
        waitFor(() -> !rows(members).contains(bob + "|Pending"));
        assertTrue(rows(members).contains(ann + "|Owner"));
        menu(R.id.leaderGroupMember, -1);
        dialogText(R.id.phone).setText(bob + "@mail.example");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(members).contains(bob + "|Pending"));
        activity.onBackPressed();
        idle();
        signOut(settings);

        // a wrong password is refused; Bob then signs in and joins through the link of the invitation
        signIn(settings, bob, "wrong");
        // A wrong password leaves a message dialog and no signed-in user.
        assertEquals("Wrong password.", dialogText(android.R.id.message).getText().toString());
        assertNull(ProfileManager.instance.getUid());
        signIn(settings, bob, "secret-" + bob);
        waitFor(() -> LeaderboardManager.instance.groupMemberships != null);
        assertNull(storedPassword());
        // After sign-in, the first membership is Bob's invitation, and its group and membership
        // ids make up the link.
        JsonObject invitation = (JsonObject) LeaderboardManager.instance.groupMemberships.get(0);
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                "powderhorn://leaderboard?user_group_id=%s&user_group_membership_id=%s",
                invitation.getString("group_id"), invitation.getString("id")))));
        // Pausing and resuming makes the activity handle the link set as its intent. The wait ends
        // when the invitation holds "leadGroupMembers".
        controller.pause().resume();
        waitFor(() -> invitation.map.containsKey("leadGroupMembers"));
        activity.onBackPressed();
        idle();
        // Unfiltered, the board holds more than the two accounts of this test.
        assertTrue(names(board).size() > 2);
        // Picking the second entry of the group submenu limits the board to the group: the Me row,
        // then Ann and Bob.
        menu(R.id.leaderGroup, 1);
        assertEquals(List.of("Me", ann, bob), names(board));

        // Bob leaves: the group's board is Ann's alone
        settings = openSettings(board);
        // Section 1, row 0 of the settings list is Bob's membership. Confirming leaves the group,
        // after which the group board shows only Ann.
        settings.removeItemAt(new SectionedTableFragment.IndexPath(1, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(board).equals(List.of(ann)));
        activity.onBackPressed();
        idle();

        // signing out hides the account rows
        settings = openSettings(board);
        signOut(settings);
        // Once signed out, the list shows the sign-in row instead of the account rows.
        assertTrue(rows(settings).contains("Not Signed In|sign in to post scores"));
    }
}
