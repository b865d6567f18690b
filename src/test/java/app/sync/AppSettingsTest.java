/*
 * Starts the app as the launcher does and checks three things. The bundled configuration gives the
 * tab bar, a plist survives a save and read round trip through AppPrefs, and a malformed stored
 * configuration leaves the bundled tabs in place.
 */
package app.sync;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.welriria.activity.TabViewController;
import com.welriria.app.TappedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.codec.DataString;
import app.codec.JsonArray;
import app.codec.JsonObject;
import stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class AppSettingsTest {

    @Test
    public void bundledConfigurationGivesTheTabsAndPlistsReadBackEqual() throws Exception {
        // The launch intent comes from the package manager, as when the app is started from the
        // home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(TabViewController.class, launch).setup();
        JsonArray tabs = (JsonArray) TappedApp.userSession.config.get("barItems");
        assertEquals("Home", ((JsonObject) tabs.get(0)).getString("baseTitle"));
        assertEquals(4, tabs.size());

        JsonObject saved = new JsonObject();
        // The name holds the XML special characters <, > and &, which must survive the stored
        // plist.
        saved.putString("name", "Summit <Lift> & Co");
        saved.set("state", 2);
        saved.put("list", new JsonArray(new DataString("a"), new DataString("b")));
        AppPrefs.savePlist("testPlist", saved);
        // The object readPlist returns equals the saved one, in values and types alike.
        assertEquals(saved, AppPrefs.readPlist("testPlist"));

        // a malformed stored configuration gives an empty one, and the bundled tabs stay
        AppPrefs.putString("configurationDictionary", "<plist><dict><key>x</key>");
        // Running the application's onCreate again makes it read the truncated plist stored just
        // before.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(0, TappedApp.configuration.size());
        assertEquals(4, ((JsonArray) TappedApp.userSession.config.get("barItems")).size());
    }
}
