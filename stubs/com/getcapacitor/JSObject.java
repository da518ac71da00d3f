// Stand-in for Capacitor's JSObject: a JSONObject whose getters give null or a default when absent.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public String getString(String name) {
        Object value = opt(name);
        return value instanceof String ? (String) value : null;
    }

    /** The nested object under name, or the default when it is absent or not an object. */
    public JSObject getJSObject(String name, JSObject defaultValue) {
        Object value = opt(name);
        if (!(value instanceof JSONObject)) return defaultValue;
        try {
            return new JSObject(value.toString());
        } catch (JSONException error) {
            return defaultValue;
        }
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }
}
