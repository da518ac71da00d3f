// Stand-in for Capacitor's PluginResult: a JSON result built by named puts; toString is its JSON.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class d1_2 {
    private final JSONObject json;

    public d1_2() {
        this(new JSONObject());
    }

    public d1_2(JSONObject json) {
        this.json = json;
    }

    private d1_2 set(String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }

    /** Puts text. */
    public d1_2 d(String name, String value) {
        return set(name, value);
    }

    /** Puts a boolean. */
    public d1_2 e(String name, boolean value) {
        return set(name, value);
    }

    /** Puts a nested result. */
    public d1_2 c(String name, d1_2 value) {
        return set(name, value.json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
