/*
 * Feeds response bodies through ResponseParser into a LinkedAccountsRequest's handler and checks
 * what execute leaves in a GroupStore. The host proxy answers every method call with that store.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.json.ResponseParser;
import java.lang.reflect.Proxy;
import org.junit.Test;

public class LinkedAccountsRequestTest {
    final GroupStore store = new GroupStore();
    // the session is not built yet: only its group store is asked for
    final AppHost host = (AppHost) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
            new Class<?>[] {AppHost.class}, (p, m, a) -> store);

    /**
     * execute returns true for a successful response and false for an error response.
     */
    boolean run(String body) {
        LinkedAccountsRequest request = new LinkedAccountsRequest(host);
        new ResponseParser().parse(body, request.handler);
        return request.execute();
    }

    @Test
    public void itemsBecomeAccounts() {
        // Each item becomes one account in list order, holding the item's data.
        assertTrue(run("{\"result\":\"ok\",\"response\":{\"items\":[{\"type\":\"a\"},{\"type\":\"b\"}]}}"));
        assertEquals(2, store.accounts.size());
        assertEquals("b", ((ElementBuilder) store.accounts.elementAt(1)).data.getString("type"));
    }

    @Test
    public void errorsArePostedEvenWithoutResult() {
        // The error and its detail come from the "meta" object, and execute returns false.
        assertFalse(run("{\"meta\":{\"error\":\"invalid_access\",\"error_detail\":\"expired\"}}"));
        assertEquals("invalid_access", store.lastError.error);
        assertEquals("expired", store.lastError.detail);
    }
}
