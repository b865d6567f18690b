/*
 * Checks what happens each time the app returns to the foreground. The served configuration and
 * notices are fetched, unchanged notices keep their stored ETag, changed notices are fetched
 * again, and an unreachable server leaves the stored configuration in place. The test changes what
 * is served by editing files in the stub server's data directory, then waits on the AppPrefs keys
 * the fetches set. The served configuration is written back before the server is stopped, and the
 * server is started again in finally.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.welriria.activity.TabViewController;
import com.welriria.app.TappedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.codec.DataString;
import app.codec.JsonArray;
import app.codec.JsonObject;
import stubs.AppTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ConfigRefreshTest {
    /**
     * These are the files the test runner's server answers with, stored under the host and path of
     * each request.
     */
    private static final Path SERVED_CONFIG = AppTestRunner.dataDir.resolve("content.example/powderhorn/Configuration.plist");
    private static final Path SERVED_NOTICES = AppTestRunner.dataDir.resolve("functions.example/getNotices");

    private static ActivityController<TabViewController> startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(TabViewController.class, launch).setup();
    }

    /** Sends the app to the background and brings it back, as the user switching apps does. */
    private static void toForeground(ActivityController<TabViewController> app) {
        // Stopping, idling for two seconds and restarting goes through onStop, onRestart, onStart
        // and onResume, where the app begins its foreground checks.
        app.pause().stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        app.restart().resume();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 100 rounds of idling the main looper and sleeping 50 ms, about 5 s in all. A
        // timeout does not fail here, so the assertions after each call decide the outcome.
        // await(() -> false) therefore waits the full time.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void foregroundFetchesTheServedConfigurationAndNoticesOnce() throws Exception {
        String served = new String(Files.readAllBytes(SERVED_CONFIG), StandardCharsets.UTF_8);
        // A refreshMark key after the first <dict> tells the fetched configuration apart from the
        // bundled one.
        Files.write(SERVED_CONFIG, served.replaceFirst("<dict>", "<dict>\n\t<key>refreshMark</key><string>one</string>")
                .getBytes(StandardCharsets.UTF_8));
        ActivityController<TabViewController> activity = startApp();
        toForeground(activity);
        // Both the notice ETag and the fetched configuration must be stored before the checks run.
        await(() -> AppPrefs.contains("lastNoticeETag") && AppPrefs.contains("configurationDictionary"));
        assertEquals("one", TappedApp.configuration.getString("refreshMark"));
        assertTrue(AppPrefs.getString("configurationDictionary").contains("refreshMark"));
        String etag = AppPrefs.getString("lastNoticeETag");
        // The current notice title is kept so the served notices can be changed around it.
        String popup = NoticeManager.getInstance().notice.getString("title");

        // unchanged notices are answered 304: the stored ones stay, the check is recorded
        AppPrefs.remove("lastNoticeCheck");
        toForeground(activity);
        await(() -> AppPrefs.contains("lastNoticeCheck") && !NoticeManager.getInstance().isChecking);
        // The ETag is unchanged after the 304 answer.
        assertEquals(etag, AppPrefs.getString("lastNoticeETag"));

        // changed notices are fetched again
        String notices = new String(Files.readAllBytes(SERVED_NOTICES), StandardCharsets.UTF_8);
        // Changing the title changes the served file, so the app gets a new ETag and downloads the
        // notices again.
        Files.write(SERVED_NOTICES, notices.replace(popup, "Changed " + popup).getBytes(StandardCharsets.UTF_8));
        AppPrefs.remove("lastNoticeCheck");
        toForeground(activity);
        await(() -> !etag.equals(AppPrefs.getString("lastNoticeETag")));
        assertNotEquals(etag, AppPrefs.getString("lastNoticeETag"));
        assertEquals("Changed " + popup, NoticeManager.getInstance().notice.getString("title"));

        // with the server gone the stored configuration stays
        Files.write(SERVED_CONFIG, served.getBytes(StandardCharsets.UTF_8));
        AppTestRunner.stopServer();
        try {
            // Clearing the valid date makes the stored configuration due for a refresh.
            AppPrefs.remove("configurationValidDate");
            toForeground(activity);
            await(() -> false);
            // The failed fetch leaves the stored configuration, mark included.
            assertEquals("one", TappedApp.configuration.getString("refreshMark"));
        } finally {
            // The server runs again whatever the outcome of the block above.
            AppTestRunner.startServer();
        }
    }
}
