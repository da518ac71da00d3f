/*
 * These tests cover the "androidBridge" web message channel. Each one posts a call in the same
 * JSON shape the bridge replies with (callbackId, pluginId, methodName, options) as a page of a
 * given origin, then reads the JSON replies. send posts without running the main looper, so
 * replies stay queued until idle runs; the busy and page-start tests depend on this, while call
 * idles right away. LOCAL is the app's own page origin and SERVER a server page origin. The tests
 * show that only LOCAL may use ServerRegistry, and that session-bound MobileAuth calls from a
 * server need that server's own registered id. Push intents, new push tokens and
 * PushNavigationStore entries are checked as they reach page listeners.
 */
package so.tla.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import androidx.webkit.WebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class MobileBridgeTest {
    private static final String LOCAL = "https://localhost";
    private static final String SERVER = "https://localhost:8443";
    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
    }

    /**
     * Single quotes are turned into double quotes so the tests can write JSON inline; a value that
     * itself contains an apostrophe can't be written this way.
     */
    private static String message(String id, String plugin, String method, String options) {
        return ("{'callbackId':'" + id + "','pluginId':'" + plugin + "','methodName':'" + method + "','options':"
                + options + "}").replace('\'', '"');
    }

    /** Posts as a page without running the main looper; replies land in the returned list. */
    private List<String> send(String origin, boolean topFrame, String json) {
        List<String> replies = new ArrayList<>();
        // The post must report true; every reply, including later listener events for this
        // callback, lands in the same returned list.
        assertTrue(WebViewCompat.post(webView, "androidBridge", origin, topFrame, json, replies::add));
        return replies;
    }

    private List<String> call(String origin, String id, String plugin, String method, String options) {
        List<String> replies = send(origin, true, message(id, plugin, method, options));
        idle();
        return replies;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject only(List<String> replies) throws Exception {
        // The replies themselves serve as the failure message, so an unexpected extra or missing
        // reply is visible.
        assertEquals(replies.toString(), 1, replies.size());
        return new JSONObject(replies.get(0));
    }

    private static String errorCode(List<String> replies) throws Exception {
        return only(replies).getJSONObject("error").getString("code");
    }

    private String addServer(String origin) throws Exception {
        // Servers are always added from LOCAL, the only origin allowed to use ServerRegistry.
        return only(call(LOCAL, "add", "ServerRegistry", "addServer", "{'serverOrigin':'" + origin + "'}"))
                .getJSONObject("data").getString("serverId");
    }

    @Test
    public void pageCallReachesAppGetStateAndGetsTheReply() throws Exception {
        JSONObject reply = only(call(SERVER, "c1", "App", "getState", "{}"));
        assertEquals("c1", reply.getString("callbackId"));
        assertEquals("App", reply.getString("pluginId"));
        assertEquals("getState", reply.getString("methodName"));
        assertFalse(reply.getBoolean("save"));
        assertTrue(reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("data").getBoolean("isActive"));
    }

    @Test
    public void deniedBusyAndMalformedMessages() throws Exception {
        // Denials come back at once, before any idle: a sub-frame sender, a message with an extra
        // "type" field placed before callbackId, and a server page calling ServerRegistry.
        List<String> subFrame = send(LOCAL, false, message("c1", "App", "getState", "{}"));
        assertEquals("MOBILE_BRIDGE_SCOPE_DENIED", errorCode(subFrame));
        assertEquals("MOBILE_BRIDGE_SCOPE_DENIED",
                errorCode(send(LOCAL, true, message("c1", "App", "getState", "{}").replace("{\"call", "{\"type\":\"x\",\"call"))));
        assertEquals("MOBILE_BRIDGE_SCOPE_DENIED", errorCode(send(SERVER, true, message("c1", "ServerRegistry", "listServers", "{}"))));
        for (String malformed : new String[] {"not json", message("a b", "App", "getState", "{}"), "{\"pluginId\":\"App\"}"})
            assertTrue(send(LOCAL, true, malformed).isEmpty());
        List<String> pending = new ArrayList<>();
        // 512 calls are queued without running the looper; the 513th is refused as busy at once,
        // and after idling all 512 queued calls are answered.
        for (int index = 0; index < 512; index++)
            WebViewCompat.post(webView, "androidBridge", LOCAL, true, message("p" + index, "App", "getState", "{}"), pending::add);
        assertEquals("MOBILE_BRIDGE_BUSY", errorCode(send(LOCAL, true, message("c513", "App", "getState", "{}"))));
        idle();
        assertEquals(512, pending.size());
    }

    @Test
    public void pageStartDropsPendingReplies() {
        List<String> replies = send(LOCAL, true, message("c1", "App", "getState", "{}"));
        // A page start before the queued reply is delivered drops it, so the old page's callback
        // never fires.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost/", null);
        idle();
        assertTrue(replies.isEmpty());
    }

    @Test
    public void pushIntentReachesListenersAndOnlyTheSameOriginRemovesOne() throws Exception {
        String listen = "{'eventName':'pushNavigationAvailable'}";
        String remove = "{'eventName':'pushNavigationAvailable','callbackId':'L1'}";
        List<String> events = call(LOCAL, "L1", "MobileAuth", "addListener", listen);
        // A removal from another origin gets no reply and leaves the listener in place, so the
        // first push intent still delivers one event, marked save so the callback stays
        // registered.
        assertTrue(call(SERVER, "r1", "MobileAuth", "removeListener", remove).isEmpty());
        controller.newIntent(new Intent("so.tla.talk.action.OPEN_PUSH"));
        idle();
        JSONObject event = only(events);
        assertEquals("L1", event.getString("callbackId"));
        assertTrue(event.getBoolean("save"));
        // The same removal from LOCAL does work, so the second intent adds nothing.
        call(LOCAL, "r2", "MobileAuth", "removeListener", remove);
        controller.newIntent(new Intent("so.tla.talk.action.OPEN_PUSH"));
        idle();
        assertEquals(1, events.size());
    }

    @Test
    public void newPushTokensReachTheKeptListener() throws Exception {
        List<String> events = call(LOCAL, "t1", "MobileAuth", "addListener", "{'eventName':'pushTokenChanged'}");
        for (String token : new String[] {"token-1", "token-2"}) {
            // Each new token from the messaging service reaches the one listener, in order, under
            // the listener's callbackId.
            Robolectric.setupService(TtalkFirebaseMessagingService.class).onNewToken(token);
            idle();
        }
        assertEquals(2, events.size());
        for (int index = 0; index < 2; index++) {
            JSONObject event = new JSONObject(events.get(index));
            assertEquals("t1", event.getString("callbackId"));
            assertEquals("token-" + (index + 1), event.getJSONObject("data").getString("token"));
        }
    }

    @Test
    public void serverRegistryAddsAndListsServers() throws Exception {
        // Origins are normalized before comparison, so a mixed-case host with a trailing slash and
        // SERVER get the same id, and the list shows the canonical form. A plain http origin is
        // refused.
        String serverId = addServer("https://LocalHost:8443/");
        assertEquals(serverId, addServer(SERVER));
        JSONObject listed = only(call(LOCAL, "l1", "ServerRegistry", "listServers", "{}"))
                .getJSONObject("data").getJSONArray("servers").getJSONObject(0);
        assertEquals(serverId, listed.getString("serverId"));
        assertEquals(SERVER, listed.getString("serverOrigin"));
        assertEquals("INVALID_SERVER_ORIGIN",
                errorCode(call(LOCAL, "a2", "ServerRegistry", "addServer", "{'serverOrigin':'http://localhost'}")));
    }

    @Test
    public void sessionBoundCallsNeedTheOriginsOwnServerId() throws Exception {
        String own = addServer(SERVER);
        String foreign = addServer("https://localhost:9443");
        String event = "'eventId':'event-0001'";
        // Calls from a server page are denied when serverId is missing or belongs to another
        // registered origin; only the page's own id succeeds.
        assertEquals("MOBILE_BRIDGE_SCOPE_DENIED",
                errorCode(call(SERVER, "s1", "MobileAuth", "completePushNavigation", "{" + event + "}")));
        assertEquals("MOBILE_BRIDGE_SCOPE_DENIED", errorCode(call(SERVER, "s2", "MobileAuth", "completePushNavigation",
                "{'serverId':'" + foreign + "'," + event + "}")));
        assertTrue(only(call(SERVER, "s3", "MobileAuth", "completePushNavigation",
                "{'serverId':'" + own + "'," + event + "}")).getBoolean("success"));
    }

    @Test
    public void pushNavigationIsHandedOverAndCompleted() throws Exception {
        String serverId = UUID.randomUUID().toString();
        PushNavigationStore store = new PushNavigationStore(controller.get());
        // The event is both queued and stored with its target before the OPEN_PUSH intent names it
        // by server id, event id and kind.
        store.enqueueEvent(serverId, "event-0001", "message");
        store.storeEvent(serverId, "event-0001", "message", new PushNavigationStore.EventTarget("org", "conv-1",
                "channel", UUID.randomUUID().toString(), 7));
        controller.newIntent(new Intent("so.tla.talk.action.OPEN_PUSH").putExtra("so.tla.talk.extra.SERVER_ID", serverId)
                .putExtra("so.tla.talk.extra.EVENT_ID", "event-0001").putExtra("so.tla.talk.extra.KIND", "message"));
        // Asking twice returns the same event both times, so reading does not consume it; only
        // completion marks it dismissed and makes it unavailable.
        for (String id : new String[] {"h1", "h2"}) {
            JSONObject data = only(call(LOCAL, id, "MobileAuth", "hasPushNavigation", "{}")).getJSONObject("data");
            assertTrue(data.getBoolean("available"));
            assertEquals("event-0001", data.getString("eventId"));
            assertEquals("conv-1", data.getJSONObject("target").getString("conversationId"));
        }
        String target = "{'serverId':'" + serverId + "','eventId':'event-0001'}";
        assertTrue(only(call(LOCAL, "c1", "MobileAuth", "completePushNavigation", target))
                .getJSONObject("data").getBoolean("completed"));
        assertTrue(store.isDismissed(serverId, "event-0001"));
        assertFalse(only(call(LOCAL, "h3", "MobileAuth", "hasPushNavigation", "{}"))
                .getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void returnToBootstrapLoadsTheBootstrapPage() throws Exception {
        // A server page may ask to return, and the WebView then loads the local page with
        // nativeBootstrap=1.
        assertTrue(only(call(SERVER, "b1", "MobileAuth", "returnToBootstrap", "{}")).getBoolean("success"));
        assertEquals("https://localhost/?nativeBootstrap=1", webView.getUrl());
    }
}
