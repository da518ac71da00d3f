// Stand-in for Capacitor push-notifications' MessagingService (a Firebase messaging service, not
// served here): the service the system hands data messages and new tokens to.
package com.capacitorjs.plugins.pushnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A data message arrived; the plugin's own handling has no page to reach here. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** A new messaging token was issued. */
    public void onNewToken(String token) {
    }
}
