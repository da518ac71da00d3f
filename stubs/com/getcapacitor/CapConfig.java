// Stand-in for Capacitor's CapConfig: the settings the host reads from assets/capacitor.config.json.
package com.getcapacitor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CapConfig {
    private final String hostname;
    private final String serverUrl;
    private final boolean useLegacyBridge;
    private final Set<String> allowNavigation = new LinkedHashSet<>();

    CapConfig(JSONObject json) {
        JSONObject server = json.optJSONObject("server");
        hostname = server == null ? "localhost" : server.optString("hostname", "localhost");
        serverUrl = server == null ? null : server.optString("url", null);
        JSONArray hosts = server == null ? null : server.optJSONArray("allowNavigation");
        for (int index = 0; hosts != null && index < hosts.length(); index++) allowNavigation.add(hosts.optString(index));
        JSONObject android = json.optJSONObject("android");
        useLegacyBridge = android != null && android.optBoolean("useLegacyBridge", false);
    }

    static CapConfig load(Context context) {
        try (InputStream input = context.getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            input.transferTo(output);
            return new CapConfig(new JSONObject(output.toString(StandardCharsets.UTF_8)));
        } catch (IOException | JSONException error) {
            return new CapConfig(new JSONObject());
        }
    }

    /** The app's local URL, from its hostname. */
    String localUrl() {
        // Always https here; Capacitor takes the scheme from server.androidScheme, defaulting to
        // https.
        return "https://" + hostname;
    }

    /** The URL the app is served from (server.url), or null when it is served locally. */
    public String getServerUrl() {
        return serverUrl;
    }

    /** Whether the legacy JavaScript-interface bridge is asked for. */
    public boolean isUsingLegacyBridge() {
        return useLegacyBridge;
    }

    Set<String> allowNavigation() {
        return allowNavigation;
    }
}
