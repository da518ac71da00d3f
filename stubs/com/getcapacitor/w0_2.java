// Stand-in for Capacitor's PluginCall: one page call (id, plugin, method, options) and its reply path.
package com.getcapacitor;

public class w0_2 {
    private final q0_2 msgHandler;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final k0_2 data;
    private boolean keepAlive;

    public w0_2(q0_2 msgHandler, String pluginId, String callbackId, String methodName, k0_2 data) {
        this.msgHandler = msgHandler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    /** The callback ID. */
    public String f() {
        return callbackId;
    }

    /** The plugin ID. */
    public String m() {
        return pluginId;
    }

    /** The method name. */
    public String j() {
        return methodName;
    }

    /** Whether the call is kept alive for later results. */
    public boolean p() {
        return keepAlive;
    }

    /** Sets whether the call is kept alive. */
    public void x(Boolean keepAlive) {
        this.keepAlive = Boolean.TRUE.equals(keepAlive);
    }

    /** Releases the call: it is no longer kept for later results. */
    public void u(i_2 bridge) {
        keepAlive = false;
    }

    public k0_2 getData() {
        return data;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public void resolve() {
        msgHandler.i(this, null, null);
    }

    public void resolve(k0_2 value) {
        msgHandler.i(this, new d1_2(value), null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        d1_2 error = new d1_2().d("message", message);
        if (code != null) error.d("code", code);
        msgHandler.i(this, null, error);
    }
}
