package so.tla.talk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
                    page(argument);
                    break;
                case "open":
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(argument)));
                    break;
                default:
                    System.out.println("unknown command: " + words[0] + " (show, page, open, quit)");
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

    /** Posts JSON on "androidBridge" as a top-frame page of the origin; replies are printed. */
    private void page(String argument) {
        String[] parts = argument.split("\\s+", 2);
        webmessage.WebViewBridges.post(controller.get().F0().J(), "androidBridge", parts[0], true,
                parts.length > 1 ? parts[1] : "", reply -> System.out.println("reply: " + reply));
    }
}
