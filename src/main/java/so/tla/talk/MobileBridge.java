/*
 * Routes Capacitor plugin calls from web content through an AndroidX web message listener named
 * androidBridge. install strips the JavaScript interfaces, registers the listener through the
 * private constructor and, where supported, adds a document-start bootstrap script. handleMessage
 * parses each message, screens origin, frame, plugin, method and event through BridgePolicy,
 * records the call in pendingCalls and forwards it to the Capacitor bridge. Results return through
 * sendResponseMessage, move to the main thread, and deliverResult posts them to the reply proxy
 * saved for that call. pendingCalls is cleared whenever a page starts loading, so results for
 * calls from an earlier page are released without a reply.
 */
package so.tla.talk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;

import com.getcapacitor.JSExport;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries Capacitor plugin calls over a web message listener instead of the
 * injected WebView JavaScript interfaces, which are removed.
 */
final class MobileBridge extends MessageHandler {
    private final com.getcapacitor.Bridge bridge;
    /**
     * Keyed by the ID handed to the plugin. Each entry holds the caller's callback ID, origin,
     * plugin, event and reply proxy. handleMessage adds entries, deliverResult and removeListener
     * remove them, and onPageStarted empties the map.
     */
    private final BridgePolicy.PendingRequests pendingCalls = new BridgePolicy.PendingRequests();
    private MobileBridge(com.getcapacitor.Bridge bridge, WebView webView) {
        super(bridge, webView, null);
        this.bridge = bridge;
        // Clearing any earlier listener and interface under the same name leaves the registration
        // below as the only androidBridge object exposed to the page.
        androidx.webkit.WebViewCompat.removeWebMessageListener(webView, "androidBridge");
        webView.removeJavascriptInterface("androidBridge");
        // The Capacitor allowed-origin rules decide which frames receive the injected object;
        // every message they post arrives at handleBridgeRequest.
        androidx.webkit.WebViewCompat.addWebMessageListener(
                webView,
                "androidBridge",
                bridge.getAllowedOriginRules(),
                this::handleBridgeRequest
        );
        bridge.addWebViewListener(new com.getcapacitor.WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                pendingCalls.clear();
            }
        });
    }
    private void handleBridgeRequest(
            WebView view,
            WebMessageCompat message,
            Uri sourceOrigin,
            boolean isMainFrame,
            androidx.webkit.JavaScriptReplyProxy replyProxy
    ) {
        // A message without string data yields null here, and handleMessage drops it at its first
        // check.
        handleMessage(message.getData(), sourceOrigin.toString(), isMainFrame, replyProxy);
    }

    /**
     * Replaces the JavaScript-interface bridge with a web message listener;
     * returns {@code false} when it cannot be installed.
     */
    static boolean install(com.getcapacitor.Bridge bridge) {
        final WebView webView = bridge.getWebView();
        // These three interfaces are removed before any feature check, so they stay removed even
        // when install returns false.
        webView.removeJavascriptInterface("androidBridge");
        webView.removeJavascriptInterface("CapacitorCookiesAndroidInterface");
        webView.removeJavascriptInterface("CapacitorHttpAndroidInterface");
        if (!androidx.webkit.WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            return false;
        }
        androidx.webkit.WebViewCompat.removeWebMessageListener(webView, "androidBridge");
        // The legacy-bridge setting makes install return false after the listener has been
        // removed.
        if (bridge.getConfig().isUsingLegacyBridge()) return false;
        try {
            // The instance is not stored; the listener and the WebViewListener registered by the
            // constructor keep it reachable.
            new MobileBridge(bridge, webView);
            injectBootstrapScript(bridge, webView);
            return true;
        } catch (Exception error) {
            webView.removeJavascriptInterface("androidBridge");
            androidx.webkit.WebViewCompat.removeWebMessageListener(webView, "androidBridge");
            return false;
        }
    }

    private static void injectBootstrapScript(com.getcapacitor.Bridge bridge, WebView webView) {
        if (!androidx.webkit.WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) return;
        final Set<String> origins = new HashSet<>();
        for (String origin : bridge.getAllowedOriginRules()) {
            final String normalized = OutboxHashes.normalizeOrigin(origin);
            if (!"https://localhost".equals(normalized)) {
                origins.add(normalized);
            }
        }
        if (origins.isEmpty()) return;
        androidx.webkit.WebViewCompat.addDocumentStartJavaScript(
                webView,
                "(function(){if(window.top!==window)return;\n"
                        + JSExport.getGlobalJS(bridge.getContext(), false, false)
                        + "\n"
                        + JSExport.getBridgeJS(bridge.getContext())
                        + "\n"
                        + JSExport.getPluginJS(Arrays.asList(
                                bridge.getPlugin("App"),
                                bridge.getPlugin("MobileAuth")
                        ))
                        + "\n})();",
                origins
        );
    }

    /**
     * Note the (error, data) order, the reverse of sendResponseMessage. The reply echoes the
     * caller's original callback ID, and success is true only when error is null. An error is sent
     * in place of any data.
     */
    private void deliverResult(PluginCall call, com.getcapacitor.PluginResult error, com.getcapacitor.PluginResult data) {
        final BridgePolicy.PendingRequest pending = pendingCalls.get(call.getCallbackId());
        if (pending == null) {
            call.release(bridge);
            return;
        }
        try {
            final com.getcapacitor.PluginResult response =
                    new com.getcapacitor.PluginResult()
                            .put("callbackId", pending.callbackId)
                            .put("pluginId", call.getPluginId())
                            .put("methodName", call.getMethodName())
                            .put("save", call.isKeptAlive())
                            .put("success", error == null);
            if (error != null) response.put("error", error);
            else if (data != null) response.put("data", data);
            ((androidx.webkit.JavaScriptReplyProxy) pending.callback).postMessage(response.toString());
        } catch (RuntimeException errorPayload) {
            // If building or posting fails, keep-alive is cleared so the finally block drops the
            // entry and releases the call, and no retry follows.
            call.setKeepAlive(Boolean.FALSE);
        } finally {
            // Kept-alive calls such as listeners keep their entry so later results can still be
            // delivered.
            if (!call.isKeptAlive()) {
                pendingCalls.remove(call.getCallbackId());
                call.release(bridge);
            }
        }
    }

    private void handleMessage(
            String rawMessage,
            String sourceOrigin,
            boolean isMainFrame,
            androidx.webkit.JavaScriptReplyProxy replyProxy
    ) {
        // Messages over 2097152 characters are dropped before JSON parsing.
        if (rawMessage == null || rawMessage.length() > 2 * 1048576) return;
        try {
            final JSObject payload = new JSObject(rawMessage);
            final String callbackId = payload.getString("callbackId");
            final String pluginId = payload.getString("pluginId");
            final String methodName = payload.getString("methodName");
            // Without a well-formed callback ID (1 to 80 letters, digits, underscores or hyphens)
            // there is no ID to address, so the message is dropped with no reply.
            if (callbackId == null || !callbackId.matches("[A-Za-z0-9_-]{1,80}")) return;
            final JSObject options = payload.getJSObject("options", new JSObject());
            final String eventName = options.getString("eventName");
            // Built before the checks so rejectCall can use it; it is registered only once the
            // checks pass.
            final BridgePolicy.PendingRequest pendingCall = new BridgePolicy.PendingRequest(
                    callbackId,
                    sourceOrigin,
                    pluginId,
                    eventName,
                    replyProxy
            );
            // A type field other than "message" is rejected. The serverId option is resolved to a
            // registered origin, and an unknown or malformed ID passes null to the policy.
            if (
                    (payload.has("type") && !"message".equals(payload.getString("type"))) ||
                    !BridgePolicy.isAllowed(
                            sourceOrigin,
                            isMainFrame,
                            pluginId,
                            methodName,
                            eventName,
                            resolveServerOrigin(options.getString("serverId"))
                    )
            ) {
                rejectCall(pendingCall, methodName, "MOBILE_BRIDGE_SCOPE_DENIED");
                return;
            }
            if ("removeListener".equals(methodName)) {
                try {
                    // Maps the page's callbackId option, together with origin, plugin and event,
                    // to the stored pending ID of the matching listener. Without a match nothing
                    // happens.
                    final String storedCallbackId = pendingCalls.findKey(
                            sourceOrigin,
                            pluginId,
                            eventName,
                            options.getString("callbackId")
                    );
                    if (storedCallbackId == null) return;
                    options.put("callbackId", storedCallbackId);
                    pendingCalls.remove(storedCallbackId);
                    // The removal runs under a fresh random ID that is never registered, so its
                    // result finds no entry in deliverResult and is only released.
                    bridge.callPluginMethod(pluginId, methodName, new PluginCall(this, pluginId, UUID.randomUUID().toString(), methodName, options));
                } catch (Exception error) {
                    // Fails closed without replying to the caller.
                }
                return;
            }
            // A null ID from register is answered with MOBILE_BRIDGE_BUSY. Otherwise the plugin
            // sees pendingId, which deliverResult maps back to the page's callback ID.
            final String pendingId = pendingCalls.register(pendingCall);
            if (pendingId == null) {
                rejectCall(pendingCall, methodName, "MOBILE_BRIDGE_BUSY");
                return;
            }
            bridge.callPluginMethod(
                    pluginId,
                    methodName,
                    new PluginCall(this, pluginId, pendingId, methodName, options)
            );
        } catch (Exception error) {
            // Malformed payloads are dropped without a reply.
        }
    }

    /**
     * Returns the normalized origin of the first stored server whose serverId matches. A non-UUID
     * ID, a missing entry or any parse failure gives null.
     */
    private String resolveServerOrigin(String serverId) {
        if (!OutboxHashes.isUuid(serverId)) return null;
        try {
            final SharedPreferences preferences = bridge.getContext().getSharedPreferences(
                    "ttalk.mobile.server_registry.v1",
                    Context.MODE_PRIVATE
            );
            final JSONArray servers =
                    new JSONArray(preferences.getString("servers", "[]"));
            for (int index = 0; index < servers.length(); index++) {
                final JSONObject current = servers.getJSONObject(index);
                if (!serverId.equals(current.optString("serverId"))) continue;
                return OutboxHashes.normalizeOrigin(current.getString("serverOrigin"));
            }
        } catch (Exception error) {
            return null;
        }
        return null;
    }
    /**
     * Posts a failure carrying the given code and a fixed localized message, with save false.
     * pendingCalls is not touched.
     */
    private void rejectCall(BridgePolicy.PendingRequest pendingCall, String methodName, String code) {
        final com.getcapacitor.PluginResult error = new com.getcapacitor.PluginResult()
                .put("code", code)
                .put("message", "이 앱 화면에서는 해당 작업을 수행할 수 없습니다.");
        ((androidx.webkit.JavaScriptReplyProxy) pendingCall.callback).postMessage(
                new com.getcapacitor.PluginResult()
                        .put("callbackId", pendingCall.callbackId)
                        .put("pluginId", pendingCall.service)
                        .put("methodName", methodName)
                        .put("save", false)
                        .put("success", false)
                        .put("error", error)
                        .toString()
        );
    }

    @Override
    public void sendResponseMessage(PluginCall call, com.getcapacitor.PluginResult data, com.getcapacitor.PluginResult error) {
        // Plugins may report from any thread; delivery runs on the main thread, where
        // onPageStarted also clears pendingCalls.
        bridge.executeOnMainThread(() -> deliverResult(call, error, data));
    }

}
