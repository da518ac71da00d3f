/*
 * These Robolectric tests drive a video call the way the server page does: they post JSON on the
 * "ttalkCall" web message channel, run whatever services the app started, and read back the
 * scripts the bridge evaluated to see which call events reached the page. The `service` field
 * holds one MobileCallService controller for the whole test. runServices creates that controller
 * on the first started intent and clears it to null once the service stops itself, so null means
 * no call service is running. advance moves the main looper clock, which is how the timeout test
 * reaches the liveness limit. The last test checks CallSupport.CallState directly with millisecond
 * timestamps.
 */
package so.tla.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPowerManager;

import androidx.webkit.WebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Group 1 captures the event type and group 2 the token of a dispatched 'ttalk:call' event, so
     * a script containing 'ttalk:call',{detail:{"type":"started","token":"call-0001" becomes
     * "started call-0001" in events().
     */
    private static final Pattern EVENT = Pattern.compile("'ttalk:call',\\{detail:\\{\"type\":\"(\\w+)\",\"token\":\"([^\"]+)\"");
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private ActivityController<MainActivity> activity;
    private ServiceController<MobileCallService> service;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Draining the scripts evaluated during startup means each test's first events() call sees
        // only what that test caused.
        events();
    }

    @After
    public void stopService() {
        // The controller is destroyed only if the service is still running, because runServices
        // already destroys and clears it once it has stopped itself.
        if (service != null) service.destroy();
    }

    private WebView webView() {
        return activity.get().getBridge().getWebView();
    }

    /** The server's page posts on the call channel; then the system runs what the app started. */
    private void post(String type, String token) {
        WebViewCompat.post(webView(), "ttalkCall", "https://localhost:8443", true,
                "{\"type\":\"" + type + "\",\"token\":\"" + token + "\",\"mode\":\"video\"}", reply -> {});
        runServices();
    }

    private void runServices() {
        Intent intent;
        // The loop drains every queued start and reuses one controller, so a second "start"
        // reaches the service that is already running instead of creating another one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(MobileCallService.class).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // A service that called stopSelf is torn down here, which is what the assertNull(service)
        // checks after an end or a timeout rely on.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // Idling runs the main-looper tasks the service posted, such as the scripts that dispatch
        // call events to the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(int seconds) {
        // idleFor moves the looper clock forward, so delayed tasks like the liveness timeout fire
        // before the services run again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        runServices();
    }

    /** The page's events since the last look: "type token" for ttalk:call, else the script. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (String script : activity.get().getBridge().takeEvaluatedScripts()) {
            Matcher event = EVENT.matcher(script);
            // Scripts that are not call events are kept whole, for example the 'ttalk:call-wake'
            // dispatch checked in the pause test.
            events.add(event.find() ? event.group(1) + " " + event.group(2) : script);
        }
        return events;
    }

    @Test
    public void pageStartsKeepsAndEndsAVideoCall() {
        post("start", "call-0001");
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("T-Work 화상 통화", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("통화 종료", notification.actions[0].title.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(List.of("started call-0001", "wake call-0001"), events());

        // A start for a second token while call-0001 is active is refused with an error event for
        // the new token only.
        post("start", "call-0002");
        assertEquals(List.of("error call-0002"), events());

        // The call lasts 100 s in total, but the alive message at 50 s restarts the liveness
        // window, so the service is still running afterwards.
        advance(50);
        post("alive", "call-0001");
        advance(50);
        assertNotNull(service);

        Set<ConnectivityManager.NetworkCallback> callbacks =
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
        Network network = ShadowNetwork.newInstance(7);
        // Earlier scripts are discarded so that only the network event is compared below.
        events();
        callbacks.iterator().next().onAvailable(network);
        // Reporting the same network twice yields a single "network" event.
        callbacks.iterator().next().onAvailable(network);
        runServices();
        assertEquals(List.of("network call-0001"), events());

        // Ending the call stops the service, releases the wake lock and unregisters the network
        // callback; the 10 s wait shows that no timeout event fires later.
        post("end", "call-0001");
        assertNull(service);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(callbacks.isEmpty());
        advance(10);
        assertEquals(List.of(), events());
    }

    @Test
    public void aCallEndsWithoutSignOfLifeOrFromItsNotification() throws Exception {
        post("start", "call-0003");
        // After 59 s with no alive message the call continues, and one more second ends it with an
        // "end" event for its token.
        advance(59);
        assertNotNull(service);
        advance(1);
        assertNull(service);
        List<String> events = events();
        assertEquals("end call-0003", events.get(events.size() - 1));

        post("start", "call-0004");
        // Sending the notification's first action, "통화 종료", is handled like an end from the page
        // and stops the service.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        runServices();
        assertNull(service);
        assertTrue(events().contains("end call-0004"));
    }

    /** Whether the chrome client grants the request; navigateTo is where the page goes before the grant. */
    private boolean granted(String origin, String navigateTo, String... resources) {
        boolean[] granted = {false};
        int[] looks = {0};
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() {
                if (++looks[0] == 2 && navigateTo != null) webView().loadUrl(navigateTo);
                return resources;
            }
            @Override public void grant(String[] asked) { granted[0] = asked.length == resources.length; }
            @Override public void deny() {}
        });
        return granted[0];
    }

    @Test
    public void mediaIsGrantedOnlyToThePagesOwnHttpsOrigin() {
        assertFalse(granted("https://localhost/", null, VIDEO));
        webView().loadUrl("https://localhost:8443/chat");
        assertTrue(granted("https://localhost:8443/", null, VIDEO, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertFalse(granted("https://localhost:9443/", null, VIDEO));
        assertFalse(granted("https://localhost:8443/", null, VIDEO, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        assertFalse(granted("https://localhost:8443/", null));
        assertFalse(granted("https://localhost:8443/", "https://localhost/", VIDEO));
    }

    @Test
    public void pauseKeepsALiveCallsPageResumeWakesItDestroyEndsIt() {
        // While a call is live, pause leaves the WebView running, and resume dispatches a wake
        // event to the page. After the call ends, pause does pause the WebView. Destroying the
        // activity during a call stops the service and removes the "ttalkCall" listener.
        post("start", "call-0005");
        activity.pause();
        assertFalse(shadowOf(webView()).wasOnPauseCalled());
        events();
        activity.resume();
        runServices();
        assertTrue(shadowOf(webView()).wasOnResumeCalled());
        assertEquals(List.of("window.dispatchEvent(new Event('ttalk:call-wake'))"), events());

        post("end", "call-0005");
        activity.pause();
        assertTrue(shadowOf(webView()).wasOnPauseCalled());

        activity.resume();
        post("start", "call-0006");
        activity.pause().stop().destroy();
        runServices();
        assertNull(service);
        assertFalse(WebViewCompat.hasListener(webView(), "ttalkCall"));
    }

    @Test
    public void callStateRules() {
        // All times are in ms. "a" starts at 0 and "b" is refused at 59_999. The alive mark at
        // 30_000 expires at 90_000, i.e. 60_000 ms later, and an alive mark at 90_000 comes too
        // late. "b" starting at 100_000 lets "c" start at 160_000, once that same 60_000 ms window
        // has passed.
        CallSupport.CallState state = new CallSupport.CallState();
        assertTrue(state.tryStart("a", 0));
        assertFalse(state.tryStart("b", 59_999));
        assertFalse(state.markAlive("b", 30_000));
        assertTrue(state.markAlive("a", 30_000));
        assertFalse(state.isExpired(89_999));
        assertTrue(state.isExpired(90_000));
        assertFalse(state.markAlive("a", 90_000));
        assertFalse(state.tryEnd("b"));
        assertTrue(state.tryEnd("a"));
        assertFalse(state.tryEnd("a"));
        assertTrue(state.tryStart("b", 100_000));
        assertTrue(state.tryStart("c", 160_000));
    }
}
