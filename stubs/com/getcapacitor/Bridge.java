// Stand-in for Capacitor's Bridge: the WebView, its settings, the registered plugins and their calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.capacitorjs.plugins.app.AppPlugin;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final CapConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private final List<String> evaluatedScripts = new ArrayList<>();

    Bridge(Activity activity, WebView webView, CapConfig config, List<Class<? extends Plugin>> pluginTypes) {
        this.activity = activity;
        this.webView = webView;
        this.config = config;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewListener listener : new ArrayList<>(webViewListeners)) listener.onPageStarted(view);
            }
        });
        new MessageHandler(this, webView, null);
        // These bound objects have no methods, unlike Capacitor's cookie and HTTP interfaces, so
        // page calls to them find nothing.
        webView.addJavascriptInterface(new Object(), "CapacitorCookiesAndroidInterface");
        webView.addJavascriptInterface(new Object(), "CapacitorHttpAndroidInterface");
        List<Class<? extends Plugin>> all = new ArrayList<>();
        all.add(AppPlugin.class);
        all.addAll(pluginTypes);
        for (Class<? extends Plugin> type : all) {
            PluginHandle handle = new PluginHandle(this, type);
            plugins.put(handle.getId(), handle);
        }
        for (PluginHandle handle : plugins.values()) handle.getInstance().load();
    }

    Activity activity() {
        return activity;
    }

    void loadApp() {
        webView.loadUrl((config.getServerUrl() == null ? config.localUrl() : config.getServerUrl()) + "/");
    }

    /** The WebView. */
    public WebView getWebView() {
        return webView;
    }

    /** The settings. */
    public CapConfig getConfig() {
        return config;
    }

    /** The origins allowed to use the bridge: the local one, the server URL and each allowed server host. */
    public Set<String> getAllowedOriginRules() {
        Set<String> origins = new LinkedHashSet<>();
        origins.add(config.localUrl());
        if (config.getServerUrl() != null) origins.add(config.getServerUrl());
        for (String host : config.allowNavigation()) origins.add("https://" + host);
        return origins;
    }

    /** The context. */
    public Context getContext() {
        return activity;
    }

    /** The plugin handle registered under the ID, or null. */
    public PluginHandle getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /** Adds a WebView listener. */
    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    /** Calls a plugin method; a failure rejects the call. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        PluginHandle handle = plugins.get(pluginId);
        if (handle == null) {
            call.reject("Plugin " + pluginId + " is not implemented", "UNIMPLEMENTED");
            return;
        }
        // Invokes the method at once on the caller's thread; Capacitor's own Bridge posts plugin
        // calls to a background plugin thread.
        try {
            handle.invoke(methodName, call);
        } catch (InvocationTargetException | IllegalAccessException | RuntimeException error) {
            Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
            call.reject(String.valueOf(cause.getMessage()));
        }
    }

    /** Runs on the main thread. */
    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Evaluates JavaScript in the page on the main thread. */
    public void eval(String js, ValueCallback<String> callback) {
        mainHandler.post(() -> {
            synchronized (evaluatedScripts) {
                evaluatedScripts.add(js);
            }
            webView.evaluateJavascript(js, callback);
        });
    }

    /** Host side: the scripts evaluated in the page since the last call, oldest first. */
    public List<String> takeEvaluatedScripts() {
        synchronized (evaluatedScripts) {
            List<String> scripts = new ArrayList<>(evaluatedScripts);
            evaluatedScripts.clear();
            return scripts;
        }
    }
}
