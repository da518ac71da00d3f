package so.tla.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import com.google.firebase.messaging.RemoteMessage;

import keystore.AndroidKeyStore;

import server.AppServer;

import androidx.webkit.WebViewCompat;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric as the phone would, prints what the screen shows, then takes
 * host commands from standard input, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * The activity every command drives; run creates it once and it lives until quit.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the first show sees a
        // resumed screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            // At most two parts: the command word and the rest kept whole, so JSON arguments with
            // spaces survive.
            String[] words = line.trim().split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                // A blank line skips the looper idle and the printing below, not just the switch.
                case "":
                    continue;
                case "show":
                    show();
                    break;
                case "push":
                    push(argument);
                    break;
                case "tap":
                    tap();
                    break;
                case "quit":
                    return;
                case "page":
                case "subpage":
                    // "page" posts as the top frame and "subpage" as a subframe, so both cases of
                    // the bridge can be tried.
                    page(argument, "page".equals(words[0]));
                    break;
                case "token":
                    // Each token command sets up a new service instance.
                    Robolectric.setupService(TtalkFirebaseMessagingService.class).onNewToken(argument);
                    break;
                case "open":
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(argument)));
                    break;
                case "call":
                    call(argument);
                    break;
                case "pause":
                    controller.pause();
                    System.out.println("activity: paused");
                    break;
                case "resume":
                    controller.resume();
                    System.out.println("activity: resumed");
                    break;
                default:
                    System.out.println("unknown command: " + words[0] + " (show, page, subpage, token, open, push, tap, call, pause, resume, quit)");
            }
            // Runs the main-thread work the command posted, so the scripts and activities printed
            // next are already there.
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : controller.get().getBridge().takeEvaluatedScripts()) System.out.println("page script: " + script);
            // Drains the started-activity queue, so each activity is printed once.
            for (Intent started; (started = shadowOf(controller.get()).getNextStartedActivity()) != null; )
                System.out.println("started: " + started.getAction() + " " + started.getData());
        }
    }

    /**
     * A TextView as content means the native screen; anything else shows the WebView's URL
     * instead.
     */
    private void show() {
        MainActivity activity = controller.get();
        View content = shadowOf(activity).getContentView();
        if (content instanceof TextView) System.out.println("screen: " + ((TextView) content).getText());
        else System.out.println("screen: " + activity.getBridge().getWebView().getUrl());
    }

    /** Posts JSON on "androidBridge" as a page of the origin; every reply is printed as it comes. */
    private void page(String argument, boolean topFrame) {
        // The first word is the origin; without a second part an empty message is posted.
        String[] parts = argument.split("\\s+", 2);
        if (!androidx.webkit.WebViewCompat.post(controller.get().getBridge().getWebView(), "androidBridge", parts[0], topFrame,
                parts.length > 1 ? parts[1] : "", reply -> System.out.println("reply: " + reply)))
            System.out.println("not delivered: no androidBridge listener for " + parts[0]);
    }

    /**
     * Keyed by class name in start order, so a service started again gets another command on the
     * same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Grows by one per start command, so start IDs are distinct and the first is 1.
     */
    private int serviceStartId;

    /** A page of the origin posts the JSON on the call channel; then the services the app started run. */
    private void call(String argument) throws ClassNotFoundException {
        // Origin and JSON are both required, and the call channel is always posted as the top
        // frame.
        String[] parts = argument.split("\\s+", 2);
        boolean delivered = parts.length == 2 && WebViewCompat.post(controller.get().getBridge().getWebView(), "ttalkCall", parts[0], true,
                parts[1], reply -> System.out.println("call reply: " + reply));
        System.out.println(delivered ? "call: delivered" : "call: not delivered (call ORIGIN JSON, from an allowed origin)");
        // Runs even when nothing was delivered, so services started earlier still report.
        runStartedServices();
    }

    /** Runs the services the app started, as the system would, and prints their foreground notifications. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Drains the queue, so a service started during another's command also runs in this loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // Created once; later intents for the same class only get another start command.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++serviceStartId);
        }
        // destroy() returns its controller, so an entry is destroyed and dropped exactly when the
        // service stopped itself.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        if (services.isEmpty()) System.out.println("services: none running");
        for (ServiceController<? extends Service> service : services.values()) {
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            // A service whose foreground was stopped counts as not in the foreground even though
            // its last notification remains; only the first action is printed.
            String shown = notification == null || shadowOf(service.get()).isForegroundStopped() ? "not in the foreground"
                    : "in the foreground, notification " + shadowOf(service.get()).getLastForegroundNotificationId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (notification.actions == null ? "" : " [" + notification.actions[0].title + "]");
            System.out.println("service: " + service.get().getClass().getSimpleName() + " running " + shown);
        }
    }

    /**
     * Null until the first push; startServer uses this to run only once.
     */
    private AppServer server;
    private String serverId;
    /** The notifications showing, oldest post first. */
    private final Map<Integer, Notification> notifications = new LinkedHashMap<>();

    /**
     * Once: installs the keystore stand-in, starts the server stand-in (port: -Dttalk.server.port,
     * 8443 unless set), trusts its certificate, registers it through the page as the app does and
     * stores the credentials and push registration with the stores' own methods.
     */
    private void startServer() throws Exception {
        // Later pushes reuse the server, its registration and its held event.
        if (server != null) return;
        // Comes first, before any store below is created.
        AndroidKeyStore.install();
        server = AppServer.start(AppServer.configuredPort());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        MainActivity activity = controller.get();
        // Granted so the app's notifications are not refused while it posts them.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Sent as the app's own page origin; the regex keeps only the serverId field's value, or
        // the whole reply if that field is absent.
        WebViewCompat.post(activity.getBridge().getWebView(), "androidBridge", "https://localhost", true,
                new JSONObject().put("callbackId", "launcher").put("pluginId", "ServerRegistry").put("methodName", "addServer")
                        .put("options", new JSONObject().put("serverOrigin", server.origin())).toString(),
                reply -> serverId = reply.replaceAll(".*\"serverId\":\"([^\"]+)\".*", "$1"));
        // The reply arrives only once the looper runs, and serverId is used on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        new EncryptedCredentialStore(activity).saveCredential(serverId, "launcher-refresh", "2030-01-01T00:00:00.000Z", null, null, null);
        // The same session ID goes to the push store and to the server, tying the device's
        // registration to it.
        String deviceSessionId = UUID.randomUUID().toString();
        new PushNavigationStore(activity).saveRegistration(serverId, deviceSessionId, InputValidator.sha256Hex("launcher"), "Robolectric");
        server.addDevice(deviceSessionId, new PushCredentialStore(activity).obtainCredential(serverId));
        // The payload's eventId matches the key, so a push naming m-00000001 can be fetched.
        server.putEvent("m-00000001", "{\"eventId\":\"m-00000001\",\"kind\":\"message\",\"organizationId\":\"org-1\","
                + "\"conversation\":{\"id\":\"general\",\"kind\":\"channel\"},\"message\":{\"id\":\""
                + "0b7e2f4a-9c1d-4e8b-a3f6-5d2c1b0a9e87\",\"sequence\":42},\"notification\":{\"title\":\"김민지\",\"body\":\"회의는 3시에 시작해요\"}}");
        System.out.println("server stand-in: " + server.origin() + " registered as " + serverId
                + " (write $server in push); it holds event m-00000001 (message)");
    }

    /** A data message (JSON object of strings; $server is the registered server's ID) with the app in the background. */
    private void push(String json) throws Exception {
        startServer();
        Map<String, String> data = new LinkedHashMap<>();
        try {
            // $server is replaced before parsing; invalid JSON prints its error and nothing is
            // delivered.
            JSONObject object = new JSONObject(json.replace("$server", serverId));
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                data.put(key, object.getString(key));
            }
        } catch (JSONException error) {
            System.out.println("push: " + error.getMessage());
            return;
        }
        ActivityManager manager = controller.get().getSystemService(ActivityManager.class);
        RunningAppProcessInfo info = new RunningAppProcessInfo("so.tla.talk", Process.myPid(), new String[] {"so.tla.talk"});
        // A cached process makes the service see the app in the background; the list is emptied
        // again after delivery.
        info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(manager).setProcesses(List.of(info));
        // Each push reaches a new service instance.
        Robolectric.setupService(TtalkFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(manager).setProcesses(List.of());
        printNotifications();
    }

    /** Opens the newest notification: its content intent is sent and reaches the running activity. */
    private void tap() throws Exception {
        if (notifications.isEmpty()) {
            System.out.println("no notification");
            return;
        }
        // The last key is the newest, since printNotifications moves re-posted notifications to
        // the end.
        Integer id = new ArrayList<>(notifications.keySet()).get(notifications.size() - 1);
        Notification notification = notifications.get(id);
        notification.contentIntent.send();
        // As the system does, a tap removes an auto-cancel notification.
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            controller.get().getSystemService(NotificationManager.class).cancel(id);
        // The content intent's activity start shows up on the application's started queue.
        Intent intent = shadowOf(controller.get().getApplication()).getNextStartedActivity();
        System.out.println("opened: " + intent.getAction() + " " + intent.getData());
        // Delivered to the running activity as a new intent, not as a new activity.
        controller.newIntent(intent);
        show();
        printNotifications();
    }

    private void printNotifications() {
        Map<Integer, Notification> showing = new LinkedHashMap<>();
        for (StatusBarNotification posted : controller.get().getSystemService(NotificationManager.class).getActiveNotifications())
            showing.put(posted.getId(), posted.getNotification());
        // Iterates over a copy of the keys, since entries are removed inside the loop.
        for (Integer id : new ArrayList<>(notifications.keySet())) {
            if (showing.containsKey(id)) continue;
            System.out.println("notification cancelled: event " + notifications.remove(id).extras.getString("ttalk.event"));
        }
        for (Map.Entry<Integer, Notification> entry : showing.entrySet()) {
            Notification notification = entry.getValue();
            // The same object means it is unchanged; a different one is a repost.
            if (notification == notifications.get(entry.getKey())) continue;
            // Removing before putting moves the entry to the end, keeping the map oldest first.
            notifications.remove(entry.getKey());
            notifications.put(entry.getKey(), notification);
            System.out.println("notification posted: " + notification.extras.get(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.get(Notification.EXTRA_TEXT) + " (channel " + notification.getChannelId()
                    + ", event " + notification.extras.getString("ttalk.event") + ")");
        }
    }
}
