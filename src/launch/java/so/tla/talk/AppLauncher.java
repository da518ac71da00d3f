package so.tla.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import webmessage.WebViewBridges;

/**
 * Starts the app under Robolectric as the phone would, prints what the screen shows, then takes
 * host commands from standard input, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "":
                    continue;
                case "show":
                    show();
                    break;
                case "quit":
                    return;
                case "page":
                case "subpage":
                    page(argument, "page".equals(words[0]));
                    break;
                case "token":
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
                    System.out.println("unknown command: " + words[0] + " (show, page, subpage, token, open, call, pause, resume, quit)");
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : controller.get().F0().takeEvaluatedScripts()) System.out.println("page script: " + script);
            for (Intent started; (started = shadowOf(controller.get()).getNextStartedActivity()) != null; )
                System.out.println("started: " + started.getAction() + " " + started.getData());
        }
    }

    private void show() {
        MainActivity activity = controller.get();
        View content = shadowOf(activity).getContentView();
        if (content instanceof TextView) System.out.println("screen: " + ((TextView) content).getText());
        else System.out.println("screen: " + activity.F0().J().getUrl());
    }

    /** Posts JSON on "androidBridge" as a page of the origin; every reply is printed as it comes. */
    private void page(String argument, boolean topFrame) {
        String[] parts = argument.split("\\s+", 2);
        if (!webmessage.WebViewBridges.post(controller.get().F0().J(), "androidBridge", parts[0], topFrame,
                parts.length > 1 ? parts[1] : "", reply -> System.out.println("reply: " + reply)))
            System.out.println("not delivered: no androidBridge listener for " + parts[0]);
    }

    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int serviceStartId;

    /** A page of the origin posts the JSON on the call channel; then the services the app started run. */
    private void call(String argument) throws ClassNotFoundException {
        String[] parts = argument.split("\\s+", 2);
        boolean delivered = parts.length == 2 && WebViewBridges.post(controller.get().F0().J(), "ttalkCall", parts[0], true,
                parts[1], reply -> System.out.println("call reply: " + reply));
        System.out.println(delivered ? "call: delivered" : "call: not delivered (call ORIGIN JSON, from an allowed origin)");
        runStartedServices();
    }

    /** Runs the services the app started, as the system would, and prints their foreground notifications. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++serviceStartId);
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        if (services.isEmpty()) System.out.println("services: none running");
        for (ServiceController<? extends Service> service : services.values()) {
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            String shown = notification == null || shadowOf(service.get()).isForegroundStopped() ? "not in the foreground"
                    : "in the foreground, notification " + shadowOf(service.get()).getLastForegroundNotificationId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (notification.actions == null ? "" : " [" + notification.actions[0].title + "]");
            System.out.println("service: " + service.get().getClass().getSimpleName() + " running " + shown);
        }
    }
}
