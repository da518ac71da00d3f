// Stand-in for Capacitor's JSObject: a JSONObject whose getters give null or a default when absent.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class k0_2 extends JSONObject {
    public k0_2() {
    }

    public k0_2(String json) throws JSONException {
        super(json);
    }

    @Override
    public String getString(String name) {
        Object value = opt(name);
        return value instanceof String ? (String) value : null;
    }

    /** The nested object under name, or the default when it is absent or not an object. */
    public k0_2 g(String name, k0_2 defaultValue) {
        Object value = opt(name);
        if (!(value instanceof JSONObject)) return defaultValue;
        try {
            return new k0_2(value.toString());
        } catch (JSONException error) {
            return defaultValue;
        }
    }

    /** Puts a text value and returns this object. */
    public k0_2 m(String name, String value) {
        return put(name, value);
    }

    @Override
    public k0_2 put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }

    @Override
    public k0_2 put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public k0_2 put(String name, long value) {
        return put(name, (Object) value);
    }
}
