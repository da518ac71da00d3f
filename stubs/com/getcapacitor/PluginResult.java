// Stand-in for Capacitor's PluginResult: a JSON result built by named puts; toString is its JSON.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginResult {
    private final JSONObject json;

    public PluginResult() {
        this(new JSONObject());
    }

    public PluginResult(JSONObject json) {
        this.json = json;
    }

    private PluginResult set(String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }

    /** Puts text. */
    public PluginResult put(String name, String value) {
        return set(name, value);
    }

    /** Puts a boolean. */
    public PluginResult put(String name, boolean value) {
        return set(name, value);
    }

    /** Puts a nested result. */
    public PluginResult put(String name, PluginResult value) {
        return set(name, value.json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
