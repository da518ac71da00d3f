// Stand-in for the @capacitor/app plugin ("App"): only getState, whether the app is in front.
package com.capacitorjs.plugins.app;

import com.getcapacitor.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import android.app.ActivityManager;

@CapacitorPlugin(name = "App")
public class AppPlugin extends Plugin {
    @PluginMethod
    public void getState(PluginCall call) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        call.resolve(new JSObject().put("isActive",
                info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
    }
}
