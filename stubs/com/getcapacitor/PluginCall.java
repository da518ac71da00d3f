// Stand-in for Capacitor's PluginCall: one page call (id, plugin, method, options) and its reply path.
package com.getcapacitor;

public class PluginCall {
    private final MessageHandler msgHandler;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;
    private boolean keepAlive;

    public PluginCall(MessageHandler msgHandler, String pluginId, String callbackId, String methodName, JSObject data) {
        this.msgHandler = msgHandler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    /** The callback ID. */
    public String getCallbackId() {
        return callbackId;
    }

    /** The plugin ID. */
    public String getPluginId() {
        return pluginId;
    }

    /** The method name. */
    public String getMethodName() {
        return methodName;
    }

    /** Whether the call is kept alive for later results. */
    public boolean isKeptAlive() {
        return keepAlive;
    }

    /** Sets whether the call is kept alive. */
    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = Boolean.TRUE.equals(keepAlive);
    }

    /** Releases the call: it is no longer kept for later results. */
    public void release(Bridge bridge) {
        // Only clears the flag here; Capacitor also drops the call from the bridge's saved calls.
        keepAlive = false;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public void resolve() {
        msgHandler.sendResponseMessage(this, null, null);
    }

    public void resolve(JSObject value) {
        msgHandler.sendResponseMessage(this, new PluginResult(value), null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        PluginResult error = new PluginResult().put("message", message);
        if (code != null) error.put("code", code);
        msgHandler.sendResponseMessage(this, null, error);
    }
}
