/*
 * Checks that running the location tracker's suspend runnable posts notification 1 with ticker
 * "Tracking Suspended", and that tapping it opens EmptyViewController, which immediately starts
 * TabViewController.
 */
package com.welriria.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.welriria.activity.EmptyViewController;
import com.welriria.activity.TabViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.sync.LocationTracker;
import stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class NotificationTest {

    @Test
    public void suspendedTrackingNotificationBringsBackTheApp() {
        // The runnable is invoked directly on the test thread, so the notification already exists
        // when the manager is queried.
        LocationTracker.getInstance().suspendRunnable.run();

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification note = shadowOf(manager).getNotification(1);
        assertEquals("Tracking Suspended", note.tickerText.toString());
        // The shadow hands back the intent held by the notification's PendingIntent, which lets
        // the test replay a tap.
        Intent tapped = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(EmptyViewController.class.getName(), tapped.getComponent().getClassName());

        // Building the activity from that intent replays the tap, and the expected result is that
        // it starts the tab screen.
        EmptyViewController empty = Robolectric.buildActivity(EmptyViewController.class, tapped).setup().get();
        assertEquals(TabViewController.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }
}
