package so.tla.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import androidx.webkit.WebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class OidcLoginTest {
    /**
     * Shaped as tmo_, 80 characters, a dot and 43 characters; a redirect without it is expected
     * not to complete.
     */
    private static final String TRANSACTION = "tmo_" + "a".repeat(80) + "." + "b".repeat(43);
    /**
     * Replies in arrival order; its size also numbers the next callbackId, so c0, c1 and so on.
     */
    private final List<String> replies = new ArrayList<>();

    @After
    public void dropPendingLink() {
        // The pending link is held statically, so taking it here keeps one test's leftover link
        // out of the next test.
        MainActivity.takePendingIntent();
    }

    private JSONObject page(MainActivity activity, String plugin, String method, String options) throws Exception {
        WebViewCompat.post(activity.getBridge().getWebView(), "androidBridge", "https://localhost", true, "{\"callbackId\":\"c"
                + replies.size() + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}", replies::add);
        // Runs the queued main-thread work so the reply is in the list; the last entry is then
        // taken as this call's answer.
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(replies.get(replies.size() - 1));
    }

    private static Intent redirect(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("so.tla.talk://oauth2redirect?" + query));
    }

    @Test
    public void startOidcLoginOpensTheAuthorizeUriAndOnlyItsRedirectCompletesTheFlow() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String serverId = page(activity, "ServerRegistry", "addServer", "{\"serverOrigin\":\"https://localhost:8443\"}")
                .getJSONObject("data").getString("serverId");
        // Listening for oidcCallback makes each redirect's outcome arrive as a reply, which the
        // checks below read.
        page(activity, "MobileAuth", "addListener", "{\"eventName\":\"oidcCallback\"}");
        page(activity, "MobileAuth", "startOidcLogin", "{\"serverId\":\"" + serverId + "\"}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        OidcFlowStore.PendingFlow flow = new OidcFlowStore(activity).load();
        assertEquals(serverId, flow.serverId);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The authorize URI should carry the challenge of the stored verifier and the stored state
        // as appState.
        assertEquals("https://localhost:8443/api/v1/mobile/oidc/authorize?codeChallenge="
                + OidcFlowStore.codeChallenge(flow.codeVerifier) + "&appState=" + flow.state, browser.getDataString());

        String good = "transaction=" + TRANSACTION + "&code=c0de&state=" + flow.state;
        // Near misses: the good query with a wrong 43-character state, an error with the right
        // state, and code plus state without a transaction; each must leave the flow and the link
        // in place.
        for (String query : new String[] {good.replace(flow.state, "A".repeat(43)),
                "error=access_denied&state=" + flow.state, "code=c0de&state=" + flow.state}) {
            controller.newIntent(redirect(query));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(query, new JSONObject(replies.get(replies.size() - 1)).getJSONObject("data").getBoolean("completed"));
            assertTrue(MainActivity.hasPendingDeepLink());
            assertNotNull(new OidcFlowStore(activity).load());
        }
        // Exactly one new reply is expected from the good redirect.
        int heard = replies.size();
        controller.newIntent(redirect(good));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard + 1, replies.size());
        assertTrue(new JSONObject(replies.get(heard)).getJSONObject("data").getBoolean("completed"));
        assertFalse(MainActivity.hasPendingDeepLink());
        assertNull(new OidcFlowStore(activity).load());
        assertEquals("c0de", activity.getSharedPreferences("ttalk.mobile.oidc.v1", 0).getString("code", null));
    }

    @Test
    public void aRedirectAtLaunchCompletesTheFlowAndAnErrorOneStaysPending() {
        OidcFlowStore store = new OidcFlowStore(RuntimeEnvironment.getApplication());
        OidcFlowStore.PendingFlow flow = store.start(UUID.randomUUID().toString());
        Intent error = redirect("error=sso_failed&state=" + flow.state);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, error).setup().get();
        // The launch intent is expected to be swapped for a MAIN one while the redirect waits in
        // the static pending slot, which hands it out once.
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertEquals(error.getData(), MainActivity.takePendingIntent().getData());
        assertNull(MainActivity.takePendingIntent());
        assertNotNull(store.load());
        // A fresh launch with a good redirect completes the flow even though no page listener was
        // added.
        Robolectric.buildActivity(MainActivity.class,
                redirect("transaction=" + TRANSACTION + "&code=c0de&state=" + flow.state)).setup();
        assertFalse(MainActivity.hasPendingDeepLink());
        assertNull(store.load());
    }
}
