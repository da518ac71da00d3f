/*
 * Checks the bridge's allow rules for origin, frame, service, operation, listener event and the
 * page's current origin, plus the bookkeeping of pending listener requests.
 */
package so.tla.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BridgePolicyTest {
    private static final String SERVER = "https://chat.example.test";

    private static boolean allowed(String origin, String service, String operation, String event, String current) {
        // Every check through this helper passes true for the frame flag. Passing false, as in the
        // second assertion, is denied even for localhost.
        return BridgePolicy.isAllowed(origin, true, service, operation, event, current);
    }

    @Test
    public void originsFramesAndServices() {
        // The local origin may add servers, but the server origin may not list them, and plain
        // http or a null origin is denied outright.
        assertTrue(allowed("https://localhost", "ServerRegistry", "addServer", null, null));
        assertFalse(BridgePolicy.isAllowed("https://localhost", false, "App", "getState", null, null));
        assertFalse(allowed(null, "App", "getState", null, null));
        assertFalse(allowed("http://chat.example.test", "App", "getState", null, null));
        assertFalse(allowed(SERVER, null, "getState", null, null));
        assertFalse(allowed(SERVER, "ServerRegistry", "listServers", null, null));
        assertTrue(allowed(SERVER, "App", "getState", null, null));
        // addListener is judged by its event: "resume" is allowed, "exitApp" is not.
        assertTrue(allowed(SERVER, "App", "addListener", "resume", null));
        assertFalse(allowed(SERVER, "App", "addListener", "exitApp", null));
        assertFalse(allowed(SERVER, "App", "exitApp", null, null));
    }

    @Test
    public void mobileAuthOperations() {
        assertTrue(allowed(SERVER, "MobileAuth", "hasPushNavigation", null, null));
        assertTrue(allowed(SERVER, "MobileAuth", "returnToBootstrap", null, null));
        assertTrue(allowed(SERVER, "MobileAuth", "removeListener", "pushNavigationAvailable", null));
        assertFalse(allowed(SERVER, "MobileAuth", "addListener", "pushTokenChanged", null));
        // startOidcLogin is denied to the server origin even when the current origin matches it.
        assertFalse(allowed(SERVER, "MobileAuth", "startOidcLogin", null, SERVER));
        String sessionBound = "completePushNavigation";
        // A session-bound operation passes only when the current origin equals the requesting
        // origin. A different or null current origin is denied.
        assertTrue(allowed(SERVER, "MobileAuth", sessionBound, null, SERVER));
        assertFalse(allowed(SERVER, "MobileAuth", sessionBound, null, "https://other.example.test"));
        assertFalse(allowed(SERVER, "MobileAuth", sessionBound, null, null));
    }

    @Test
    public void pendingRequestsMatchOnlyTheirOwnOriginAndEvent() {
        BridgePolicy.PendingRequests pending = new BridgePolicy.PendingRequests();
        // A registered request is found again only by the same origin, service, event and listener
        // ID. A different origin or a non-null event finds nothing, and after remove the key is
        // gone.
        String key = pending.register(new BridgePolicy.PendingRequest("L1", SERVER, "MobileAuth", null, null));
        assertEquals(key, pending.findKey(SERVER, "MobileAuth", null, "L1"));
        assertNull(pending.findKey("https://localhost", "MobileAuth", null, "L1"));
        assertNull(pending.findKey(SERVER, "MobileAuth", "pushNavigationAvailable", "L1"));
        pending.remove(key);
        assertNull(pending.findKey(SERVER, "MobileAuth", null, "L1"));
    }
}
