// Stand-in for Capacitor's JSExport: the JavaScript that sets up window.Capacitor for a page.
package com.getcapacitor;

import android.content.Context;

import java.util.List;

public final class JSExport {
    private JSExport() {
    }

    /** The global settings script. */
    public static String getGlobalJS(Context context, boolean loggingEnabled, boolean isDebug) {
        return "window.Capacitor=window.Capacitor||{};window.Capacitor.platform='android';"
                + "window.Capacitor.isLoggingEnabled=" + loggingEnabled + ";window.Capacitor.DEBUG=" + isDebug + ";";
    }

    /** The bridge script: calls are posted as JSON on the androidBridge channel. */
    public static String getBridgeJS(Context context) {
        // Built inline here; Capacitor reads the bridge script from its native-bridge.js asset.
        return "window.Capacitor.nativeCallback=function(pluginId,methodName,options){"
                + "var callbackId=String(Date.now())+String(Math.random()).slice(2);"
                + "androidBridge.postMessage(JSON.stringify({callbackId:callbackId,pluginId:pluginId,"
                + "methodName:methodName,options:options||{}}));return callbackId;};";
    }

    /** The plugin headers: each plugin's name and methods. */
    public static String getPluginJS(List<PluginHandle> plugins) {
        StringBuilder script = new StringBuilder("window.Capacitor.PluginHeaders=[");
        for (PluginHandle plugin : plugins) {
            if (plugin == null) continue;
            script.append("{name:'").append(plugin.getId()).append("',methods:[");
            for (String method : plugin.methodNames()) script.append("'").append(method).append("',");
            script.append("]},");
        }
        return script.append("];").toString();
    }
}
