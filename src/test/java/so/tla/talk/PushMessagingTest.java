/*
 * Runs the push path end to end under Robolectric against a local HTTPS AppServer that serves
 * events. Setup registers that server through the bridge and saves a refresh credential, a push
 * registration and a push credential. It then gives the server the same credential for the device
 * session so its fetches are answered. Tests hand data maps to the messaging service and read
 * posted notifications from the NotificationManager shadow, or they call PushFetcher directly and
 * count the requests the server saw. background() must come before pushes meant to notify, since
 * in the foreground a call push only wakes the page.
 */
package so.tla.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import keystore.AndroidKeyStore;
import server.AppServer;
import androidx.webkit.WebViewCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    /**
     * Message ID inside every event body; an event ID of push: followed by it names the same
     * message.
     */
    private static final String MESSAGE = "6f1c0a52-3b7e-4c1d-9a55-0d2f8e6b7c10";
    private AppServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TtalkFirebaseMessagingService service;
    private String serverId;
    private String deviceSession;
    private String credential;

    @Before
    public void registerServer() throws Exception {
        // The credential stores need this keystore provider; without it they throw
        // KeyStoreException, as PushStoresTest shows.
        AndroidKeyStore.install();
        server = AppServer.start(0);
        // Every new HttpsURLConnection then uses the server's socket factory, so the app's HTTPS
        // fetches to it can connect.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Without this grant, notifications could not be posted on Android versions that require
        // the permission.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        WebViewCompat.post(activity.getBridge().getWebView(), "androidBridge", "https://localhost", true,
                "{\"callbackId\":\"c1\",\"pluginId\":\"ServerRegistry\",\"methodName\":\"addServer\",\"options\":{\"serverOrigin\":\""
                        + server.origin() + "\"}}",
                reply -> serverId = reply.replaceAll(".*\"serverId\":\"([^\"]+)\".*", "$1"));
        shadowOf(Looper.getMainLooper()).idle();
        // PushNavigationStore.hasRegistration is only true once a refresh credential exists for
        // the server.
        new EncryptedCredentialStore(activity).saveCredential(serverId, "refresh-1", "2030-01-01T00:00:00.000Z", null, null, null);
        deviceSession = UUID.randomUUID().toString();
        // The session must be a UUID and the digest a SHA-256 hex string, or saveRegistration
        // throws.
        new PushNavigationStore(activity).saveRegistration(serverId, deviceSession, InputValidator.sha256Hex("t"), "Pixel");
        credential = new PushCredentialStore(activity).obtainCredential(serverId);
        // The server learns the device session and its push credential, so authenticated fetches
        // are answered.
        server.addDevice(deviceSession, credential);
        service = Robolectric.setupService(TtalkFirebaseMessagingService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String event(String id, String kind, boolean read) {
        // With read true, the event is expected to remove its notification rather than show it.
        return "{\"eventId\":\"" + id + "\",\"kind\":\"" + kind + "\",\"organizationId\":\"org-1\","
                + "\"conversation\":{\"id\":\"c-1\",\"kind\":\"channel\"},\"message\":{\"id\":\"" + MESSAGE
                + "\",\"sequence\":7},\"notification\":{\"title\":\"민지\",\"body\":\"회의 3시\"}"
                + (read ? ",\"read\":true}" : "}");
    }

    private Map<String, String> data(String eventId, String kind) {
        // Map.of is immutable, so it is copied into a HashMap that callers may change; these four
        // keys are the accepted payload shape.
        Map<String, String> data = new HashMap<>(Map.of("version", "1", "server_id", serverId, "kind", kind));
        data.put("event_id", eventId);
        return data;
    }

    private void push(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage(data));
    }

    private void background() {
        RunningAppProcessInfo info = new RunningAppProcessInfo("so.tla.talk", Process.myPid(), new String[] {"so.tla.talk"});
        // A cached importance marks the app as not in front, which notifying pushes require.
        info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    private Notification[] shown() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text null, which one check relies on.
        return String.valueOf(notification.extras.get(key));
    }

    @Test
    public void backgroundMessageIsNotifiedWithTheServersDetails() {
        server.putEvent("m-00000001", event("m-00000001", "message", false));
        background();
        push(data("m-00000001", "message"));
        Notification notification = shown()[0];
        assertEquals(1, shown().length);
        assertEquals("민지", text(notification, Notification.EXTRA_TITLE));
        assertEquals("회의 3시", text(notification, Notification.EXTRA_TEXT));
        assertEquals("ttalk_messages_v2", notification.getChannelId());
        assertEquals("m-00000001", text(notification, "ttalk.event"));
        // The conversation extra joins the server ID, the conversation kind and the conversation
        // ID with colons.
        assertEquals(serverId + ":channel:c-1", text(notification, "ttalk.conversation"));
    }

    @Test
    public void openingTheNotificationReloadsTheBootstrapPage() throws Exception {
        server.putEvent("m-00000001", event("m-00000001", "message", false));
        background();
        push(data("m-00000001", "message"));
        shown()[0].contentIntent.send();
        // Sending the content intent records a started activity; that intent is then fed to the
        // running activity as a new one.
        controller.newIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals("https://localhost/?nativeBootstrap=1", activity.getBridge().getWebView().getUrl());
        assertTrue(MainActivity.isPushIntent(activity));
        assertEquals("c-1", new PushNavigationStore(activity).getPendingEvent(serverId, "m-00000001", "message").target.conversationId);
    }

    @Test
    public void receiptNeedsAValidPayloadARegistrationAndTheBackground() {
        server.putEvent("c-00000001", event("c-00000001", "call", false));
        activity.getBridge().takeEvaluatedScripts();
        push(data("c-00000001", "call"));
        shadowOf(Looper.getMainLooper()).idle();
        // In the foreground, a call push only dispatches ttalk:call-wake in the page and posts no
        // notification.
        assertEquals(List.of("window.dispatchEvent(new Event('ttalk:call-wake'))"), activity.getBridge().takeEvaluatedScripts());
        background();
        Map<String, String> extra = data("c-00000001", "call");
        extra.put("extra", "1");
        Map<String, String> version = data("c-00000001", "call");
        version.put("version", "2");
        Map<String, String> unknown = data("c-00000001", "call");
        unknown.put("server_id", UUID.randomUUID().toString());
        // An extra key, version 2, an unknown server and the unknown kind chat are each expected
        // to be dropped.
        for (Map<String, String> bad : List.of(extra, version, unknown, data("c-00000001", "chat"))) push(bad);
        assertEquals(0, shown().length);
        push(data("c-00000001", "call"));
        assertEquals("ttalk_calls_v1", shown()[0].getChannelId());
        // Call notifications are expected to time out after 45 000 ms.
        assertEquals(45_000L, shown()[0].getTimeoutAfter());
    }

    @Test
    public void fetchFailuresDismissalsAndReadEventsShapeTheNotifications() {
        background();
        push(data("m-00000009", "message"));
        // With no event on the server the fetch fails, so the generic title is shown with no
        // conversation.
        assertEquals(activity.getString(StringResources.pushTitle), text(shown()[0], Notification.EXTRA_TITLE));
        assertEquals("null", text(shown()[0], "ttalk.conversation"));
        push(data("c-00000009", "call"));
        // A call push whose fetch fails is expected to add nothing.
        assertEquals(1, shown().length);
        server.putEvent("m-00000001", event("m-00000001", "message", false));
        push(data("m-00000001", "message"));
        assertEquals(2, shown().length);
        server.putEvent("m-00000001", event("m-00000001", "message", true));
        // The same event, now marked read, removes its notification.
        push(data("m-00000001", "message"));
        assertEquals(1, shown().length);
        String eventId = "push:" + MESSAGE;
        server.putEvent(eventId, event(eventId, "message", false));
        push(data(eventId, "message"));
        assertEquals(2, shown().length);
        // A system push whose event ID is dismiss:, the event ID and a random suffix removes that
        // notification, and a later repeat of the event stays hidden.
        push(data("dismiss:" + eventId + ":" + UUID.randomUUID(), "system"));
        assertEquals(1, shown().length);
        push(data(eventId, "message"));
        assertEquals(1, shown().length);
    }

    private int failedRequests(String eventId, String key) {
        // Counts the server requests made by one fetch, which must return null.
        int before = server.requests();
        assertNull(PushFetcher.fetchEvent(activity, serverId, eventId, "message", deviceSession, key));
        return server.requests() - before;
    }

    @Test
    public void fetcherRetriesOnlyRetryableStatusesAndRefusesRedirectsAndBadBodies() {
        String good = event("m-00000002", "message", false);
        server.putEvent("m-00000002", good);
        assertEquals("민지", PushFetcher.fetchEvent(activity, serverId, "m-00000002", "message", deviceSession, credential).title);
        // A well-formed but wrong credential fails after a single request.
        assertEquals(1, failedRequests("m-00000002", "tmn_" + "A".repeat(43)));
        // An event the server lacks, like a 503 answer, is tried three times in all.
        assertEquals(3, failedRequests("m-00000003", credential));
        server.putAnswer("m-00000003", 503, "application/json", "{}");
        assertEquals(3, failedRequests("m-00000003", credential));
        server.putAnswer("m-00000003", 302, null, server.origin() + "/api/v1/mobile/push-events/m-00000002");
        // A 302 is not followed.
        assertEquals(1, failedRequests("m-00000003", credential));
        server.putAnswer("m-00000002", 200, "text/plain", good);
        // A text/plain body is refused on the first answer.
        assertEquals(1, failedRequests("m-00000002", credential));
        server.putEvent("m-00000002", good + " ".repeat(17_000));
        // A body padded past 17 000 characters is refused.
        assertEquals(1, failedRequests("m-00000002", credential));
        server.putEvent("m-00000003", good);
        // A body whose eventId differs from the one asked for is refused.
        assertEquals(1, failedRequests("m-00000003", credential));
    }
}
