/*
 * Checks the credential and navigation stores against Robolectric's SharedPreferences. The tests
 * write the preference files directly to plant copied, spoiled, aged or malformed entries, then
 * expect the stores to refuse them. Credentials must stay encrypted and bound to the server ID
 * they were saved under. PushNavigationStore must hand an opened event out only once and keep its
 * pending, dismissed and registration entries within their rules.
 */
package so.tla.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStoreException;
import java.security.Security;
import java.util.Set;
import java.util.UUID;

import keystore.AndroidKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushStoresTest {
    /**
     * One day in milliseconds, used to age planted entries.
     */
    private static final long DAY = 86_400_000L;
    private final String server = UUID.randomUUID().toString();
    private final String other = UUID.randomUUID().toString();
    /**
     * A SHA-256 hex digest; saveRegistration refuses a digest such as ABC.
     */
    private final String digest = InputValidator.sha256Hex("t");
    private Context context;
    private PushNavigationStore store;

    @Before
    public void setUp() {
        AndroidKeyStore.install();
        context = RuntimeEnvironment.getApplication();
        store = new PushNavigationStore(context);
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Copies the server's stored value to the other server's key, or spoils its first character. */
    private void copy(String name, boolean spoil) {
        String value = prefs(name).getString("server." + server, null);
        // Swapping only the first character keeps the length, so only the content differs, e.g.
        // AB... becomes BB... .
        if (spoil) value = (value.charAt(0) == 'A' ? "B" : "A") + value.substring(1);
        prefs(name).edit().putString("server." + (spoil ? server : other), value).commit();
    }

    @Test
    public void credentialStoresKeepEachCredentialEncryptedForItsServer() throws Exception {
        EncryptedCredentialStore refresh = new EncryptedCredentialStore(context);
        refresh.saveCredential(server, "refresh-1", "2030-01-01T00:00:00.000Z", "u-1", null, null);
        // The stored text must not contain the token in the clear.
        assertFalse(prefs("ttalk.mobile.auth.v1").getString("server." + server, null).contains("refresh-1"));
        assertEquals("refresh-1", refresh.loadCredential(server).refreshToken);
        copy("ttalk.mobile.auth.v1", false);
        // A value copied to another server's key must not load there, so each value is tied to its
        // own server ID.
        assertThrows(Exception.class, () -> refresh.loadCredential(other));
        assertFalse(EncryptedCredentialStore.hasCredential(context, other));
        copy("ttalk.mobile.auth.v1", true);
        assertThrows(Exception.class, () -> refresh.loadCredential(server));
        // A spoiled value throws on the first load and gives null on the next.
        assertNull(refresh.loadCredential(server));
        refresh.saveCredential(server, "refresh-2", "2030-01-01T00:00:00.000Z", null, null, null);
        refresh.removeCredential(server);
        assertNull(refresh.loadCredential(server));

        PushCredentialStore push = new PushCredentialStore(context);
        String credential = push.obtainCredential(server);
        assertTrue(InputValidator.isCredential(credential));
        // obtainCredential makes a credential once and then keeps returning that same one.
        assertEquals(credential, push.obtainCredential(server));
        assertEquals(credential, push.getCredential(server));
        copy("ttalk.mobile.push_credentials.v1", false);
        assertThrows(Exception.class, () -> push.getCredential(other));
        assertNull(push.getCredential(other));
        push.remove(server);
        assertNull(push.getCredential(server));

        String kept = push.obtainCredential(server);
        refresh.saveCredential(server, "refresh-3", "2030-01-01T00:00:00.000Z", null, null, null);
        Security.removeProvider("AndroidKeyStore");
        // With the provider gone both stores throw KeyStoreException, yet their entries survive
        // and read back once the provider is installed again.
        assertThrows(KeyStoreException.class, () -> refresh.loadCredential(server));
        assertThrows(KeyStoreException.class, () -> push.obtainCredential(server));
        AndroidKeyStore.install();
        assertEquals("refresh-3", refresh.loadCredential(server).refreshToken);
        assertEquals(kept, push.obtainCredential(server));
    }

    @Test
    public void navigationStoreHandsTheOpenedEventOverOnce() {
        assertTrue(store.enqueueEvent(server, "m-00000001", "message"));
        assertTrue(store.storeEvent(server, "m-00000001", "message",
                new PushNavigationStore.EventTarget("org-1", "c-1", "direct", UUID.randomUUID().toString(), 3)));
        // Nothing is active until getPendingEvent hands the event out, and that call also makes it
        // the active event.
        assertNull(store.getActiveEvent());
        assertEquals("c-1", store.getPendingEvent(server, "m-00000001", "message").target.conversationId);
        assertEquals("m-00000001", store.getActiveEvent().eventId);
        // Completing a different event ID does nothing; the right one clears both the active and
        // the pending entry.
        assertFalse(store.completeNavigation(server, "m-00000002"));
        assertTrue(store.completeNavigation(server, "m-00000001"));
        assertNull(store.getActiveEvent());
        assertNull(store.getPendingEvent(server, "m-00000001", "message"));
    }

    private void putPending(String eventId, long receivedAt, String more) {
        // Keys pending entries by server ID and the SHA-256 of the event ID; more appends raw JSON
        // fields.
        prefs("ttalk.mobile.push.v1").edit().putString("pending." + server + "." + InputValidator.sha256Hex(eventId),
                "{\"serverId\":\"" + server + "\",\"eventId\":\"" + eventId + "\",\"kind\":\"message\",\"receivedAt\":"
                        + receivedAt + more + "}").commit();
    }

    private long pendingCount() {
        return prefs("ttalk.mobile.push.v1").getAll().keySet().stream().filter(key -> key.startsWith("pending.")).count();
    }

    @Test
    public void navigationStoreRules() throws Exception {
        long now = System.currentTimeMillis();
        putPending("m-recent01", now - 6 * DAY, "");
        putPending("m-old00001", now - 8 * DAY, "");
        putPending("m-future01", now + 600_000L, "");
        putPending("m-extra001", now, ",\"x\":1");
        assertNotNull(store.getPendingEvent(server, "m-recent01", "message"));
        assertNull(store.getPendingEvent(server, "m-recent01", "mention"));
        for (String eventId : new String[] {"m-old00001", "m-future01", "m-extra001"})
            assertNull(eventId, store.getPendingEvent(server, eventId, "message"));

        putPending("m-oldest01", now - 60_000L, "");
        for (int index = 0; index < 128; index++) store.enqueueEvent(server, "m-" + (10_000_000 + index), "message");
        assertEquals(128, pendingCount());
        // After 128 enqueues exactly 128 pending entries remain, so the older ones, including the
        // one planted a minute ago, have given way.
        assertNull(store.getPendingEvent(server, "m-oldest01", "message"));

        store.markDismissed(server, "m-00000001");
        assertTrue(store.isDismissed(server, "m-00000001"));
        prefs("ttalk.mobile.push.v1").edit().putLong("dismissed." + server + "." + InputValidator.sha256Hex("m-00000002"),
                now - 3 * DAY).commit();
        // A dismissal stamped three days ago no longer counts.
        assertFalse(store.isDismissed(server, "m-00000002"));

        // The session ID must be a UUID and the digest a SHA-256 hex string.
        assertThrows(IllegalArgumentException.class, () -> store.saveRegistration(server, "session", digest, "Pixel"));
        assertThrows(IllegalArgumentException.class, () -> store.saveRegistration(server, other, "ABC", "Pixel"));
        store.saveRegistration(server, other, digest, "Pixel");
        store.saveRegistration(other, server, digest, "Pixel");
        assertFalse(PushNavigationStore.hasRegistration(context, server));
        new EncryptedCredentialStore(context).saveCredential(server, "refresh-1", "2030-01-01T00:00:00.000Z", null, null, null);
        // A registration alone is not enough: hasRegistration also needs a saved refresh
        // credential.
        assertTrue(PushNavigationStore.hasRegistration(context, server));
        prefs("ttalk.mobile.push.v1").edit().putString("server." + other, "{\"deviceSessionId\":\"x\"}").commit();
        // A registration entry missing its fields reads as null.
        assertNull(store.getRegistration(other));

        store.enqueueEvent(other, "m-00000003", "message");
        // Reading this event makes it active, so the clear below is shown to drop the active event
        // too.
        assertNotNull(store.getPendingEvent(server, "m-10000127", "message"));
        store.clearServer(server);
        assertNull(store.getActiveEvent());
        assertNull(store.getRegistration(server));
        assertFalse(store.isDismissed(server, "m-00000001"));
        // Clearing one server leaves the other server's pending event as the one remaining entry.
        assertEquals(1, pendingCount());
        assertEquals(Set.of(), store.getServerIds());
    }
}
