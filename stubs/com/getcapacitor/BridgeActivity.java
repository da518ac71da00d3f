// Stand-in for Capacitor's BridgeActivity: registers plugins, then builds the bridge and loads the app.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    /** The bridge, once created. */
    public Bridge getBridge() {
        return bridge;
    }

    /** Registers a plugin; call before super.onCreate. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, CapConfig.load(this), initialPlugins);
        bridge.loadApp();
    }
}
