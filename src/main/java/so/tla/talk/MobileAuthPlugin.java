package so.tla.talk;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * The page's native side for sign-in and push navigation ("MobileAuth"). The static hooks reach
 * the loaded plugin and do nothing while none is loaded.
 */
@CapacitorPlugin(name = "MobileAuth")
public class MobileAuthPlugin extends Plugin {
    private static final String BOOTSTRAP_URL = "https://localhost/?nativeBootstrap=1";
    /**
     * Volatile so hooks called on other threads see the latest loaded plugin; a later load
     * replaces it.
     */
    private static volatile MobileAuthPlugin loaded;

    @Override
    public void load() {
        loaded = this;
    }

    /** 1 to 128 characters, trimmed, without control characters. */
    static boolean validScopeId(String value) {
        return PushNavigationStore.isValidText(value, 128);
    }

    /** An opaque token of printable ASCII without spaces. */
    static boolean validRefreshToken(String value) {
        // Range 0x21 to 0x7e leaves out space and controls, so surrounding whitespace is rejected,
        // not trimmed.
        return value != null && value.matches("^[\\x21-\\x7e]{1,4096}$");
    }

    static void onPushIntentChanged() {
        MobileAuthPlugin plugin = loaded;
        // The event carries no data; the page is expected to ask hasPushNavigation.
        if (plugin != null) plugin.notifyListeners("pushNavigationAvailable", new JSObject());
    }

    /** Tells the page a redirect arrived and whether it completed the pending flow. */
    static void onOidcIntentChanged() {
        MobileAuthPlugin plugin = loaded;
        if (plugin != null) {
            // Completed is true only once no deep link is left pending.
            plugin.notifyListeners("oidcCallback", new JSObject().put("completed", !MainActivity.hasPendingDeepLink()));
        }
    }

    static void onFirebaseTokenChanged(String token) {
        MobileAuthPlugin plugin = loaded;
        if (plugin != null) plugin.notifyListeners("pushTokenChanged", new JSObject().put("token", token));
    }

    static void onCallInvitation() {
        MobileAuthPlugin plugin = loaded;
        if (plugin != null) plugin.getBridge().eval("window.dispatchEvent(new Event('ttalk:call-wake'))", null);
    }

    /**
     * Takes a new push intent once and makes its event the active navigation; without one, the
     * active navigation stands.
     */
    @PluginMethod
    public void hasPushNavigation(PluginCall call) {
        PushNavigationStore store = new PushNavigationStore(getContext());
        // The push intent is consumed here, so a second call takes the active event instead.
        Intent intent = MainActivity.consumePushIntent(getActivity());
        // With an intent, only its pending event is reported; when none matches, available is
        // false even if an active one exists.
        PushNavigationStore.NavigationEvent event = intent == null ? store.getActiveEvent()
                : store.getPendingEvent(intent.getStringExtra("so.tla.talk.extra.SERVER_ID"),
                        intent.getStringExtra("so.tla.talk.extra.EVENT_ID"),
                        intent.getStringExtra("so.tla.talk.extra.KIND"));
        JSObject result = new JSObject().put("available", event != null);
        if (event != null) {
            result.put("serverId", event.serverId).put("eventId", event.eventId).put("kind", event.kind)
                    .put("receivedAt", event.receivedAt);
            if (event.target != null) {
                result.put("target", new JSObject().put("organizationId", event.target.organizationId)
                        .put("conversationId", event.target.conversationId)
                        .put("conversationKind", event.target.conversationKind)
                        .put("messageId", event.target.messageId)
                        .put("messageSequence", event.target.messageSequence));
            }
        }
        call.resolve(result);
    }

    /** Ends the active navigation and clears its conversation's notifications. */
    @PluginMethod
    public void completePushNavigation(PluginCall call) {
        PushNavigationStore store = new PushNavigationStore(getContext());
        // Read before completing, since completion ends it and its conversation would be lost.
        PushNavigationStore.NavigationEvent active = store.getActiveEvent();
        boolean completed = store.completeNavigation(call.getString("serverId"), call.getString("eventId"));
        // Notifications are cleared only when the server and event matched.
        if (completed) TtalkFirebaseMessagingService.cancelConversationNotifications(getContext(), active);
        call.resolve(new JSObject().put("completed", completed));
    }

    @PluginMethod
    public void returnToBootstrap(PluginCall call) {
        // loadUrl must run on the main thread; the call resolves at once, before the load
        // finishes.
        getBridge().executeOnMainThread(() -> getBridge().getWebView().loadUrl(BOOTSTRAP_URL));
        call.resolve();
    }

    /** Starts a login flow for a registered server and opens its authorize URI in the browser. */
    @PluginMethod
    public void startOidcLogin(PluginCall call) {
        String serverId = call.getString("serverId");
        // Null for an ID that is not a UUID or is not registered.
        String origin = ServerRegistryPlugin.findOrigin(getContext(), serverId);
        if (origin == null) {
            call.reject("Server is not registered", "SERVER_NOT_REGISTERED");
            return;
        }
        // Replaces any earlier flow, so only the newest login's redirect can complete.
        OidcFlowStore.PendingFlow flow = new OidcFlowStore(getContext()).start(serverId);
        // Only the challenge and state go into the URI; the verifier stays stored.
        String authorizeUri = OidcCallbacks.buildAuthorizeUri(origin, OidcFlowStore.codeChallenge(flow.codeVerifier),
                flow.state).toString();
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUri)));
        call.resolve();
    }
}
