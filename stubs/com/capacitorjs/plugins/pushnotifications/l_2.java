// Stand-in for a push-notifications helper: makes a notification channel.
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationChannel;

public final class l_2 {
    private l_2() {
    }

    public static NotificationChannel a(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
