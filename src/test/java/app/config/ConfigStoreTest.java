/*
 * Checks that ConfigStore keeps its values across instances and that its URL check follows the
 * internal URL list. open() builds a fresh store and calls init on the Robolectric application
 * each time, so a second call reads back what an earlier store wrote, as after an app restart.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.util.AppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the app's own Application class is not in the build yet
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigStoreTest {
    ConfigStore open() {
        ConfigStore store = new ConfigStore();
        store.init(new AppContext(RuntimeEnvironment.getApplication()), "app", "api.example.com", "key1");
        return store;
    }

    @Test
    public void settingsCredentialsAndDeviceSurviveRestart() {
        ConfigStore first = open();
        // Before anything is set, the maximum ticket length is 14400000 ms, which is four hours.
        assertEquals(14400000L, first.getMaxTicketLength());
        String device = first.getDeviceId();
        assertNotNull(device);
        first.setMaxTicketLength(60000L);
        first.setCardsCreated(false);
        first.storeCredentials("ann", "pw");
        first.storePush("gcm", "p1");

        ConfigStore second = open();
        assertEquals(60000L, second.getMaxTicketLength());
        assertFalse(second.isCardsCreated());
        assertEquals("pw", second.getAccountNode().getString("psw"));
        // The key read back is the one passed to init, not a value given to storeCredentials.
        assertEquals("key1", second.getAccountNode().getString("key"));
        assertEquals(device, second.getDeviceId());
        assertEquals("p1", second.getPushId("gcm"));
    }

    @Test
    public void allowedUrlsFollowTheServerList() {
        ConfigStore store = open();
        // Before any list is set, both entries are accepted and other hosts are refused.
        assertTrue(store.isAllowedUrl("share.example"));
        assertTrue(store.isAllowedUrl("share3:"));
        assertFalse(store.isAllowedUrl("other.example"));
        JsonValue urls = new JsonValue(JsonValue.JSON_OBJECT);
        urls.putBoolean("other.example", true);
        store.setInternalUrls(urls);
        // The new list replaces the old one instead of adding to it, since "share.example" is
        // refused afterwards.
        assertTrue(store.isAllowedUrl("other.example/"));
        assertFalse(store.isAllowedUrl("share.example"));
    }
}
