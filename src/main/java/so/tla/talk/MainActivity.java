/*
 * Main screen of a Capacitor web app that also routes incoming intents. OIDC redirect VIEW intents
 * are matched against a stored pending flow and completed when their state matches; unmatched ones
 * stay in a static slot until takePendingIntent. Push-open intents remain the activity's intent
 * until consumePushIntent takes them. Each handled redirect is replaced by a plain MAIN intent.
 * WebView permission requests are checked against the current page and server URL both when
 * requested and when granted.
 */
package so.tla.talk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Null until onCreate reaches it, and stays null when MobileBridge.install fails; the
     * lifecycle methods check for that.
     */
    private WebViewHelper webViewHelper;

    /**
     * Static, so it outlives a single activity instance; read and written only inside
     * deepLinkLock.
     */
    private static Intent pendingDeepLinkIntent;
    private static final Object deepLinkLock = new Object();
    /**
     * Guards reads and replacements of the activity's intent where the push-open action is
     * concerned.
     */
    private static final Object pushIntentLock = new Object();

    /**
     * Package-level static entry used by the anonymous WebChromeClient and the permission wrapper
     * in onCreate.
     */
    static boolean handlePermissionRequest(MainActivity activity, PermissionRequest request) {
        return activity.checkPermissionRequest(request);
    }

    private boolean checkPermissionRequest(PermissionRequest request) {
        // Allows a request only if CallSupport accepts its origin against the WebView's current
        // URL, getBridge().getConfig().getServerUrl() and the requested resources.
        return CallSupport.isRequestAllowed(request.getOrigin().toString(), getBridge().getWebView().getUrl(), getBridge().getConfig().getServerUrl(), request.getResources());
    }

    /**
     * Only redirect VIEW intents at launch are handled here; any other launch intent is left for
     * the bridge unchanged.
     */
    private void handleLaunchIntent() {
        Intent launchIntent = getIntent();
        if (!isViewIntent(launchIntent))
            return;

        processDeepLink(launchIntent);
    }

    private void processDeepLink(Intent viewIntent) {
        synchronized (deepLinkLock) {
            // A copy is stored before anything else, so a parse or storage failure below leaves
            // the redirect pending for takePendingIntent.
            pendingDeepLinkIntent = new Intent(viewIntent);
            // The activity's own intent becomes a plain MAIN intent, so later getIntent calls no
            // longer return the redirect URL.
            setIntent(createMainIntent());
            try {
                // getData is non-null here because both callers pass only intents that passed
                // isViewIntent.
                OidcCallbacks.OidcCallbackResult callback = OidcCallbacks.parseCallback(viewIntent.getData().toString());
                OidcFlowStore flowStore = new OidcFlowStore(this);
                OidcFlowStore.PendingFlow pending = flowStore.load();

                // Completes only a successful callback whose state equals the stored flow's state,
                // compared in constant time. On a match the pending copy is dropped, so
                // takePendingIntent cannot hand it out a second time.
                if (callback.isSuccess() && pending != null && OidcCallbacks.constantTimeEquals(pending.state, callback.state)) {
                    flowStore.complete(pending, callback.transaction, callback.code);
                    pendingDeepLinkIntent = null;
                }
            } catch (Exception err) {}
        }
    }

    /**
     * Reports whether a redirect is waiting without taking it.
     */
    static boolean hasPendingDeepLink() {
        synchronized (deepLinkLock) { return pendingDeepLinkIntent != null; }
    }

    /**
     * Checks the given activity's current intent for the push-open action without changing it.
     */
    static boolean isPushIntent(Activity activity) {
        synchronized (pushIntentLock) {
            Intent intent = activity.getIntent();
            return intent != null && "so.tla.talk.action.OPEN_PUSH".equals(intent.getAction());
        }
    }

    private static boolean isViewIntent(Intent intent) {
        // True only for a VIEW intent whose data URI OidcCallbacks.isAppRedirect accepts; null
        // intents and intents without data give false.
        return intent != null
            && "android.intent.action.VIEW".equals(intent.getAction())
            && intent.getData() != null
            && OidcCallbacks.isAppRedirect(intent.getData().toString());
    }

    private static Intent createMainIntent() {
        // Explicit MAIN intent for this activity, used in place of handled redirect intents.
        return new Intent("android.intent.action.MAIN")
            .setClassName("so.tla.talk", MainActivity.class.getName());
    }

    static Intent takePendingIntent() {
        // Returns the pending redirect and clears it in one locked step, so a second call returns
        // null.
        synchronized (deepLinkLock) {
            Intent value = pendingDeepLinkIntent;
            pendingDeepLinkIntent = null;
            return value;
        }
    }

    static Intent consumePushIntent(Activity activity) {
        synchronized (pushIntentLock) {
            Intent intent = activity.getIntent();
            // Hands out a push-open intent at most once: it is replaced by a MAIN intent under the
            // lock, so the next call finds no push action and returns null.
            if (intent == null || !"so.tla.talk.action.OPEN_PUSH".equals(intent.getAction()))
                return null;
            activity.setIntent(new Intent(activity, MainActivity.class).setAction("android.intent.action.MAIN"));
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the redirect has already been swapped for a MAIN intent
        // when the bridge starts.
        handleLaunchIntent();

        // Plugins are registered before super.onCreate, which creates the bridge with the
        // registered plugins.
        registerPlugin(ServerRegistryPlugin.class);
        registerPlugin(MobileAuthPlugin.class);
        registerPlugin(MobileUpdatePlugin.class);

        super.onCreate(savedInstanceState);

        // On failure the page load is stopped and a plain text message replaces the web content.
        // Returning early leaves webViewHelper null and installs no custom WebChromeClient.
        if (!MobileBridge.install(getBridge())) {
            getBridge().getWebView().stopLoading();

            TextView status = new TextView(this);
            status.setText("앱을 실행하려면 Android System WebView를 업데이트한 뒤 다시 열어 주세요.");
            status.setTextSize(18);
            status.setPadding(24, 48, 24, 24);
            setContentView(status);
            return;
        }

        webViewHelper = new WebViewHelper(this, getBridge());

        // Permission requests are checked again when granted
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Rejected requests are denied at once and never reach the bridge's own permission
                // handling.
                if (!handlePermissionRequest(MainActivity.this, request)) {
                    request.deny();
                    return;
                }
                // The bridge receives a wrapper instead of the original request; origin, resources
                // and deny pass through unchanged.
                super.onPermissionRequest(new PermissionRequest() {
                    @Override public Uri getOrigin() { return request.getOrigin(); }
                    @Override public String[] getResources() { return request.getResources(); }
                    @Override public void deny() { request.deny(); }
                    @Override public void grant(String[] resources) {
                        // The check uses the WebView URL at grant time, so a navigation between
                        // request and grant is judged against the new page.
                        if (handlePermissionRequest(MainActivity.this, request)) request.grant(resources);
                        else request.deny();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Null-checked because the activity can finish without a helper when bridge installation
        // failed.
        if (webViewHelper != null) {
            webViewHelper.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Redirects skip push handling: the superclass sees a MAIN intent instead of the redirect,
        // and MobileAuthPlugin is notified only after the redirect is processed.
        if (isViewIntent(intent)) {
            processDeepLink(intent);
            super.onNewIntent(createMainIntent());
            MobileAuthPlugin.onOidcIntentChanged();
            return;
        }

        super.onNewIntent(intent);
        synchronized (pushIntentLock) {
            // Setting the intent under pushIntentLock keeps isPushIntent and consumePushIntent
            // from reading it mid-replacement.
            setIntent(intent);
        }

        // A push-open intent whose server, event and kind extras pass validation reloads the local
        // bootstrap page and skips onPushIntentChanged. Any other intent, including a push with
        // invalid extras, only notifies the plugin.
        if (intent != null
            && "so.tla.talk.action.OPEN_PUSH".equals(intent.getAction())
            && InputValidator.isValidPushTarget(
                intent.getStringExtra("so.tla.talk.extra.SERVER_ID"),
                intent.getStringExtra("so.tla.talk.extra.EVENT_ID"),
                intent.getStringExtra("so.tla.talk.extra.KIND"))) {
            getBridge().getWebView().loadUrl("https://localhost/?nativeBootstrap=1");
            return;
        }
        MobileAuthPlugin.onPushIntentChanged();
    }

    @Override
    public void onPause() {
        // The helper is deactivated before super.onPause runs.
        if (webViewHelper != null) {
            webViewHelper.setActive(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webViewHelper != null) {
            webViewHelper.setActive(true);
        }
        // After super.onResume, the page receives a ttalk:call-wake window event; getBridge is
        // null-checked before the script is evaluated.
        if (getBridge() != null) {
            getBridge().eval("window.dispatchEvent(new Event('ttalk:call-wake'))", null);
        }
    }
}
