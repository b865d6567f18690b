/*
 * Drives push delivery through NotificationServiceExtension with JSON payloads while a
 * TabViewController is running, and idles the main looper after each step so that posted work runs
 * before the asserts. In the foreground, a message is expected to open a dialog activity whose
 * "More…" button loads a web page fragment. In the background, delivery returns false and nothing
 * shows until the notification is opened. Silent payloads carry nested JSON in "u", and its
 * dataType picks the path: -2 shows a banner and -1 runs RTWorker.
 */
package com.welriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.welriria.POWDERHORN.R;
import com.welriria.activity.MessageDialogController;
import com.welriria.activity.TabViewController;
import com.welriria.apis.WebViewController;
import com.welriria.core.RTWorker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.sync.BannerManager;
import app.sync.DateFormatter;
import stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class PushWooshManagerTest {

    /**
     * Builds and resumes the tab activity, then drains the main looper so that work posted during
     * setup finishes before any push arrives; each test calls this first.
     */
    private TabViewController start() {
        TabViewController activity = Robolectric.buildActivity(TabViewController.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Delivers the payload as the push SDK would, then drains the looper so that handlers posted
     * by delivery have run before the test inspects anything.
     */
    private void push(String json) throws Exception {
        NotificationServiceExtension.deliver(RuntimeEnvironment.getApplication(), new PushMessage(new JSONObject(json)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void messageShowsDialogAndMoreOpensPage() throws Exception {
        TabViewController activity = start();
        // The title is expected as the dialog's message, and "l" as the URL behind the positive
        // button.
        push("{\"header\":\"Powder Day\",\"title\":\"Lifts open early\",\"l\":\"https://content.example/news.html\"}");

        // The dialog runs in its own activity, so the test reads the started intent from the
        // application shadow and builds that activity from it.
        Intent shown = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageDialogController.class.getName(), shown.getComponent().getClassName());
        MessageDialogController controller = Robolectric.buildActivity(MessageDialogController.class, shown).setup().get();
        AlertDialog dialog = controller.dialog;
        assertTrue(dialog.isShowing());
        assertEquals("Lifts open early", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("More\u2026", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Clicking More is expected to finish the dialog activity and put a WebViewController into
        // the tab activity's fragment container, with the link as its kURL argument.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isFinishing());
        WebViewController page = (WebViewController) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals("https://content.example/news.html", page.getArguments().getString(WebViewController.kURL));
    }

    @Test
    public void messageInBackgroundIsPostedAndTappingShowsIt() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        // Registering this process as IMPORTANCE_CACHED makes the app look backgrounded, so
        // deliver returns false and starts no activity.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        PushMessage message = new PushMessage(new JSONObject("{\"title\":\"Night skiing tonight\"}"));
        assertFalse(NotificationServiceExtension.deliver(app, message));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Opening the notification is what shows the message; the started intent carries a title
        // built from the session's display name and an OK button.
        NotificationServiceExtension.open(app, message);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("From " + TappedApp.userSession.getDisplayName(), shown.getStringExtra("title"));
        assertEquals("OK", shown.getStringExtra("button1"));
    }

    @Test
    public void dataTypeMinusTwoShowsBanner() throws Exception {
        start();
        // The start time is one minute back (60000 ms) with 60 valid minutes, so the banner is
        // active when it is delivered; the time is formatted with the app's own DateFormatter.
        String banner = new JSONObject().put("dataType", -2).put("priority", 0).put("title", "Wind hold")
                .put("message", "Summit lift on hold").put("startTime", DateFormatter.format(new Date(System.currentTimeMillis() - 60000)))
                .put("validMinutes", 60).put("repeatInterval", 0).put("repeatLimit", 2).toString();
        // Silent pushes carry their real payload as a JSON string in "u", so the banner object is
        // serialised into that field.
        push(new JSONObject().put("silent", true).put("u", banner).toString());


        // After delivery, the banner singleton is expected to hold the parsed banner and to have a
        // popup on screen.
        BannerManager banners = BannerManager.getInstance();
        assertEquals("Wind hold", banners.banner.getString("title"));
        assertNotNull(banners.popup);
        assertTrue(banners.popup.isShowing());
    }

    @Test
    public void dataTypeMinusOneRunsWorker() throws Exception {
        start();
        // The escaped string is the nested JSON {"dataType":-1} placed inside "u".
        push("{\"silent\":true,\"u\":\"{\\\"dataType\\\":-1}\"}");

        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> infos = null;
        // WorkManager runs the worker off the main thread, so this polls up to 100 times 50 ms
        // apart (about 5 s) and stops once the first RTWorker-tagged job has finished.
        for (int i = 0; i < 100; i++) {
            infos = work.getWorkInfosByTag(RTWorker.class.getName()).get();
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) break;
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // If the wait ran out, this check fails; otherwise exactly one tagged job must exist, and
        // it must have succeeded.
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());
    }
}
