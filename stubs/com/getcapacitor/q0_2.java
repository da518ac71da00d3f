// Stand-in for Capacitor's MessageHandler: installs the "androidBridge" JavaScript interface and
// sends each call's result back to the page.
package com.getcapacitor;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class q0_2 {
    private final i_2 bridge;

    public q0_2(i_2 bridge, WebView webView, Object cordovaPluginManager) {
        this.bridge = bridge;
        webView.addJavascriptInterface(this, "androidBridge");
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            k0_2 payload = new k0_2(message);
            String pluginId = payload.getString("pluginId");
            String methodName = payload.getString("methodName");
            bridge.h(pluginId, methodName, new w0_2(this, pluginId, payload.getString("callbackId"), methodName,
                    payload.g("options", new k0_2())));
        } catch (Exception error) {
            // A malformed message has no call to answer.
        }
    }

    /** Sends a result (data or error) for the call to the page. */
    public void i(w0_2 call, d1_2 data, d1_2 error) {
        d1_2 response = new d1_2().d("callbackId", call.f()).d("pluginId", call.m()).d("methodName", call.j())
                .e("save", call.p()).e("success", error == null);
        if (error != null) response.c("error", error);
        else if (data != null) response.c("data", data);
        bridge.i("window.Capacitor.fromNative(" + response + ")", null);
    }
}
