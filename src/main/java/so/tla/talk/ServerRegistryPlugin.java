/*
 * Registers server origins as plugin calls from the page and looks them up by ID for native code.
 * Every read parses the whole stored array again. Only addServer writes, doing its read, duplicate
 * check and append under one static lock.
 */
package so.tla.talk;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the servers the app knows as a JSON array of {serverId, serverOrigin} in private
 * preferences; MobileBridge and PushFetcher resolve server IDs through it.
 */
@CapacitorPlugin(name = "ServerRegistry")
public class ServerRegistryPlugin extends Plugin {
    private static final String PREFS = "ttalk.mobile.server_registry.v1";
    /**
     * This is static, so every plugin instance in the process shares it. findOrigin and
     * listServers read without taking it.
     */
    private static final Object lock = new Object();

    private static JSONArray readServers(Context context) throws JSONException {
        // With no stored key the registry reads as an empty array. A stored value that is not a
        // JSON array throws JSONException, which each caller turns into null or a rejection.
        return new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("servers", "[]"));
    }

    /** The canonical origin registered for the server ID, or null. */
    static String findOrigin(Context context, String serverId) {
        // An ID that is not canonical lowercase UUID text returns null without touching
        // preferences.
        if (!OutboxHashes.isUuid(serverId)) return null;
        try {
            JSONArray servers = readServers(context);
            for (int index = 0; index < servers.length(); index++) {
                JSONObject server = servers.getJSONObject(index);
                // optString gives an empty string for a missing ID, so such entries are skipped
                // rather than thrown on. With duplicate IDs the first entry wins.
                if (serverId.equals(server.optString("serverId"))) {
                    // The stored origin is normalized again. If that throws
                    // IllegalArgumentException, or the entry lacks serverOrigin (JSONException),
                    // the result is null.
                    return OutboxHashes.normalizeOrigin(server.getString("serverOrigin"));
                }
            }
        } catch (JSONException | IllegalArgumentException error) {
            return null;
        }
        return null;
    }

    /** Stores the canonical origin under a new server ID; a known origin keeps its ID. */
    @PluginMethod
    public void addServer(PluginCall call) {
        final String origin;
        try {
            origin = OutboxHashes.normalizeOrigin(call.getString("serverOrigin"));
        } catch (IllegalArgumentException error) {
            call.reject("Server origin must be an HTTPS origin", "INVALID_SERVER_ORIGIN");
            return;
        }
        try {
            // Holding the lock across read, check, append and commit keeps two concurrent adds of
            // one origin from both appending a new ID.
            synchronized (lock) {
                JSONArray servers = readServers(getContext());
                for (int index = 0; index < servers.length(); index++) {
                    JSONObject server = servers.getJSONObject(index);
                    if (origin.equals(server.optString("serverOrigin"))) {
                        call.resolve(new JSObject(server.toString()));
                        return;
                    }
                }
                JSONObject server = new JSONObject().put("serverId", UUID.randomUUID().toString())
                        .put("serverOrigin", origin);
                servers.put(server);
                SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // commit writes synchronously and reports failure. The IllegalStateException is
                // not caught by the JSONException handler below, so it leaves the method.
                if (!prefs.edit().putString("servers", servers.toString()).commit()) {
                    throw new IllegalStateException("Unable to persist server registry");
                }
                call.resolve(new JSObject(server.toString()));
            }
        } catch (JSONException error) {
            call.reject("Server registry is unreadable", "SERVER_REGISTRY_UNREADABLE");
        }
    }

    @PluginMethod
    public void listServers(PluginCall call) {
        try {
            // The stored array is returned as is, without normalizing entries again.
            call.resolve(new JSObject().put("servers", readServers(getContext())));
        } catch (JSONException error) {
            call.reject("Server registry is unreadable", "SERVER_REGISTRY_UNREADABLE");
        }
    }
}
