/*
 * Runs a foreground service for the length of one call. startCall claims the shared callState and
 * starts the service. onStartCommand posts the ongoing-call notification, takes a timed partial
 * wake lock and watches the default network. A keep-alive task on the main looper then renews the
 * wake lock every five seconds while the call is unexpired and its WebViewHelper is still
 * reachable. Events go to that helper, and endCall, the notification's end action, expiry or
 * destruction release everything through releaseResources.
 */
package so.tla.talk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public final class MobileCallService extends Service {
    private static final String NOTIFICATION_CHANNEL = "ttalk_active_calls";
    private static final String ACTION_START = "start";
    private static final String ACTION_END = "end";
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_MODE = "mode";
    /**
     * Also used as the request code of the open-app PendingIntent.
     */
    private static final int NOTIFICATION_ID = 7301;
    /**
     * Interval between keep-alive runs; WAKE_GRACE_MS is added to each renewed wake-lock timeout.
     */
    private static final int WAKE_STEP_MS = 5000;
    private static final int WAKE_GRACE_MS = 1000;
    /**
     * Static, so the token and expiry outlive any one service instance; startCall, endCall,
     * onStartCommand and the keep-alive task all consult it.
     */
    private static final CallSupport.CallState callState = new CallSupport.CallState();
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at that instance; endCall
     * uses it to reach the running service.
     */
    private static MobileCallService instance;
    /**
     * Weak, so holding it does not keep the helper alive. Once the helper is collected, events
     * stop and the next keep-alive run ends the call.
     */
    private static WeakReference<WebViewHelper> callbackRef = new WeakReference<>(null);

    /**
     * Main-looper handler: keep-alive runs and network updates are all posted here, so the
     * instance fields they touch are used from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            // A token mismatch, including a null activeToken after releaseResources, stops the
            // loop without ending anything.
            if (activeToken != null && activeToken.equals(callState.token)) {
                if (!callState.isExpired(SystemClock.elapsedRealtime()) && callbackRef.get() != null) {
                    // Heartbeat
                    if (wakeLock != null) {
                        // Example: an expiresAt 30000 ms past now gives acquire(31000); with an
                        // expiry 0 ms away, the floor of 1 still gives 1001.
                        long remaining = Math.max(1L, callState.expiresAt - SystemClock.elapsedRealtime()) + WAKE_GRACE_MS;
                        wakeLock.acquire(remaining);
                    }
                    reportEvent("wake");
                    handler.postDelayed(this, WAKE_STEP_MS);
                    return;
                }
                // Expiry or a lost helper ends the call. end is reported first because endCall
                // clears callbackRef, after which reportEvent would send nothing.
                reportEvent("end");
                endCall(activeToken);
            }
        }
    };

    private PowerManager.WakeLock wakeLock;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Token of the call this instance serves; null until ACTION_START is handled and again after
     * releaseResources.
     */
    private String activeToken;
    /**
     * Last default network seen, so only real changes are reported.
     */
    private Network activeNetwork;

    /**
     * Does nothing once the helper is gone or no call is active on this instance.
     */
    private void reportEvent(String event) {
        WebViewHelper helper = callbackRef.get();
        if (helper != null && activeToken != null) {
            helper.sendCallEvent(event, activeToken);
        }
    }

    /**
     * Refreshes the shared state for token at the current elapsed time, which the keep-alive task
     * later checks through isExpired.
     */
    static void markCallAlive(String token) {
        callState.markAlive(token, SystemClock.elapsedRealtime());
    }

    static void startCall(Context context, WebViewHelper webViewHelper, String token, String mode) {
        // The call is claimed before the service starts, so startCall while another call is active
        // throws IllegalStateException.
        if (!callState.tryStart(token, SystemClock.elapsedRealtime())) {
            throw new IllegalStateException("Call already active");
        }
        callbackRef = new WeakReference<>(webViewHelper);
        try {
            ContextCompat.startForegroundService(context, new Intent(context, MobileCallService.class)
                .setAction(ACTION_START).putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_MODE, mode));
        } catch (RuntimeException error) {
            // If the service cannot be started, the claim is rolled back before the error is
            // rethrown.
            endCall(token);
            throw error;
        }
    }

    static void endCall(String token) {
        // Returns quietly when tryEnd rejects the token, so repeated or stale ends do nothing.
        if (!callState.tryEnd(token)) return;
        callbackRef.clear();
        MobileCallService service = instance;
        // The running service, if any, releases its resources and stops; its onDestroy then finds
        // the state already ended.
        if (service != null) {
            service.releaseResources();
            service.stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent == null ? null : intent.getStringExtra(EXTRA_TOKEN);
        // Intents for any token other than the current one are ignored; with no call at all, this
        // start is stopped so the service does not keep running.
        if (token == null || !token.equals(callState.token)) {
            if (callState.token == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The notification's end action.
        if (ACTION_END.equals(intent.getAction())) {
            reportEvent("end");
            endCall(token);
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(intent.getAction())) return START_NOT_STICKY;

        // Clears any earlier setup first; this also nulls activeToken, so the token is assigned
        // only afterwards.
        releaseResources();
        activeToken = token;
        try {
            boolean video = "video".equals(intent.getStringExtra(EXTRA_MODE));
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Notification channels exist only from Android O; this one has low importance and no
            // sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "진행 중인 통화", NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
            final PendingIntent openApp = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The data URI makes the intent distinct per token, since PendingIntent matching
            // ignores extras; FLAG_UPDATE_CURRENT refreshes the extras.
            final PendingIntent end = PendingIntent.getService(this, 0,
                new Intent(this, MobileCallService.class).setAction(ACTION_END)
                .setData(android.net.Uri.parse("ttalk-call:" + token)).putExtra(EXTRA_TOKEN, token),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(AppResources.notificationIconResId).setContentTitle(video ? "T-Work 화상 통화" : "T-Work 음성 통화")
                .setContentText("통화가 진행 중입니다.").setContentIntent(openApp).setOngoing(true).setCategory("call").setOnlyAlertOnce(true)
                .addAction(AppResources.notificationIconResId, "통화 종료", end).build();
            // From Android R the service type is declared: microphone for every call, plus camera
            // for video, so a video call gives CAMERA | MICROPHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification,
                    (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0) | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else startForeground(NOTIFICATION_ID, notification);
            wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TWork:ActiveCall");
            // Not reference counted, so the repeated acquires from the keep-alive task need only
            // one release.
            wakeLock.setReferenceCounted(false);
            // The initial 65-second hold lasts until the keep-alive task renews the timeout.
            wakeLock.acquire(65000L);
            ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            activeNetwork = connectivity.getActiveNetwork();
            // Captured so that callbacks still queued from an earlier call compare against their
            // own token and are ignored once activeToken changes.
            final String callToken = token;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                private void handleAvailable(String expectedToken, Network network) {
                    if (expectedToken.equals(activeToken)) {
                        // When onAvailable delivers the network already read from
                        // getActiveNetwork, changed is false and no event is sent.
                        boolean changed = !network.equals(activeNetwork);
                        activeNetwork = network;
                        if (changed) reportEvent("network");
                    }
                }
                private void handleLost(String expectedToken, Network network) {
                    // Losing any network other than the current one is ignored.
                    if (expectedToken.equals(activeToken) && network.equals(activeNetwork)) {
                        activeNetwork = null;
                        reportEvent("network");
                    }
                }
                @Override public void onAvailable(Network network) {
                    // Posting runs the update on the main-looper handler, alongside the other
                    // accesses to these fields.
                    handler.post(() -> handleAvailable(callToken, network));
                }
                @Override public void onLost(Network network) {
                    handler.post(() -> handleLost(callToken, network));
                }
            };
            connectivity.registerDefaultNetworkCallback(networkCallback);
            reportEvent("started");
            // The first keep-alive run is queued at once rather than after WAKE_STEP_MS.
            handler.post(keepAliveTask);
        } catch (RuntimeException error) {
            // Any setup failure reports error while activeToken is still set, then ends the call
            // and stops the service.
            reportEvent("error");
            endCall(token);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Read before releaseResources, which nulls activeToken.
        String token = activeToken;
        // Sent only while the helper is still referenced; after endCall has cleared callbackRef,
        // this sends nothing.
        reportEvent("end");
        releaseResources();
        if (instance == this) instance = null;
        // Covers destruction while callState still holds this token, so the shared state does not
        // keep a call with no service.
        if (token != null && callState.tryEnd(token)) {
            callbackRef.clear();
        }
        super.onDestroy();
    }

    private void releaseResources() {
        // Passing null removes every pending runnable on this handler, cancelling the keep-alive
        // task and queued network updates.
        handler.removeCallbacksAndMessages(null);
        if (networkCallback != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
            networkCallback = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        activeToken = null;
        // Removes the ongoing notification as foreground status ends.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
