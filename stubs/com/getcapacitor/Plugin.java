// Stand-in for Capacitor's plugin base: bridge access, listener registration and notifyListeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    void attach(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    /**
     * Gives a plain Activity from the bridge, where Capacitor's Plugin gives an AppCompatActivity.
     */
    public Activity getActivity() {
        return bridge.activity();
    }

    /** Called once the plugin is registered with the bridge. */
    public void load() {
    }

    /** Resolves every kept listener call registered for the event with the data. */
    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (PluginCall call : calls) call.resolve(data);
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        // A call without eventName is rejected here, while Capacitor's addListener keeps the call
        // without this check.
        if (eventName == null) {
            call.reject("eventName is required");
            return;
        }
        call.setKeepAlive(Boolean.TRUE);
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        }
    }

    @PluginMethod
    public void removeListener(PluginCall call) {
        String eventName = call.getString("eventName");
        String callbackId = call.getString("callbackId");
        PluginCall removed = null;
        synchronized (listeners) {
            List<PluginCall> calls = listeners.get(eventName);
            if (calls != null) {
                for (PluginCall listener : calls) {
                    if (listener.getCallbackId().equals(callbackId)) removed = listener;
                }
                calls.remove(removed);
            }
        }
        if (removed != null) removed.release(bridge);
        call.resolve();
    }
}
