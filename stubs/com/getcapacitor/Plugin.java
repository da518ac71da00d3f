// Stand-in for Capacitor's plugin base: bridge access, listener registration and notifyListeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected i_2 bridge;
    private final Map<String, List<w0_2>> listeners = new HashMap<>();

    void attach(i_2 bridge) {
        this.bridge = bridge;
    }

    public i_2 getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.r();
    }

    public Activity getActivity() {
        return bridge.activity();
    }

    /** Called once the plugin is registered with the bridge. */
    public void load() {
    }

    /** Resolves every kept listener call registered for the event with the data. */
    protected void notifyListeners(String eventName, k0_2 data) {
        List<w0_2> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (w0_2 call : calls) call.resolve(data);
    }

    @PluginMethod
    public void addListener(w0_2 call) {
        String eventName = call.getString("eventName");
        if (eventName == null) {
            call.reject("eventName is required");
            return;
        }
        call.x(Boolean.TRUE);
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        }
    }

    @PluginMethod
    public void removeListener(w0_2 call) {
        String eventName = call.getString("eventName");
        String callbackId = call.getString("callbackId");
        w0_2 removed = null;
        synchronized (listeners) {
            List<w0_2> calls = listeners.get(eventName);
            if (calls != null) {
                for (w0_2 listener : calls) {
                    if (listener.f().equals(callbackId)) removed = listener;
                }
                calls.remove(removed);
            }
        }
        if (removed != null) removed.u(bridge);
        call.resolve();
    }
}
