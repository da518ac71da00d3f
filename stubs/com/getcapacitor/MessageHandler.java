// Stand-in for Capacitor's MessageHandler: installs the "androidBridge" JavaScript interface and
// sends each call's result back to the page.
package com.getcapacitor;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MessageHandler {
    private final Bridge bridge;

    public MessageHandler(Bridge bridge, WebView webView, Object cordovaPluginManager) {
        this.bridge = bridge;
        // Always a JavaScript interface here; Capacitor prefers a web message listener unless the
        // legacy bridge is set.
        webView.addJavascriptInterface(this, "androidBridge");
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSObject payload = new JSObject(message);
            String pluginId = payload.getString("pluginId");
            String methodName = payload.getString("methodName");
            bridge.callPluginMethod(pluginId, methodName, new PluginCall(this, pluginId, payload.getString("callbackId"), methodName,
                    payload.getJSObject("options", new JSObject())));
        } catch (Exception error) {
            // A malformed message has no call to answer.
        }
    }

    /** Sends a result (data or error) for the call to the page. */
    public void sendResponseMessage(PluginCall call, PluginResult data, PluginResult error) {
        PluginResult response = new PluginResult().put("callbackId", call.getCallbackId()).put("pluginId", call.getPluginId()).put("methodName", call.getMethodName())
                .put("save", call.isKeptAlive()).put("success", error == null);
        if (error != null) response.put("error", error);
        else if (data != null) response.put("data", data);
        bridge.eval("window.Capacitor.fromNative(" + response + ")", null);
    }
}
