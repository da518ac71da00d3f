package so.tla.talk;

import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

/**
 * The page's call channel: a "ttalkCall" web-message listener (allowed origins, top frame only)
 * whose start, alive and end messages drive MobileCallService, and the "ttalk:call" events sent
 * back to the page.
 */
final class WebViewHelper {
    private final MainActivity activity;
    private final Bridge bridge;
    private final WebView webView;
    /** The token of the live call this page started, or null. */
    private String callToken;

    WebViewHelper(MainActivity activity, Bridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
        this.webView = bridge.getWebView();
        // Only origins the bridge allows can post here; release() removes the listener under this
        // same name.
        androidx.webkit.WebViewCompat.addWebMessageListener(webView, "ttalkCall", bridge.getAllowedOriginRules(), this::handleCallMessage);
    }

    private void handleCallMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
            JavaScriptReplyProxy replyProxy) {
        // Subframe messages and empty messages are ignored, so only the top page can start or end
        // calls.
        if (!isMainFrame || message.getData() == null) return;
        try {
            JSONObject payload = new JSONObject(message.getData());
            String token = payload.getString("token");
            if (!InputValidator.isIdentifier(token)) return;
            switch (payload.getString("type")) {
                case "start":
                    String mode = payload.getString("mode");
                    if (!"audio".equals(mode) && !"video".equals(mode)) return;
                    try {
                        MobileCallService.startCall(activity, this, token, mode);
                        // The token is held only once startCall returns. A throwing start reports
                        // an error event and leaves any earlier token held.
                        callToken = token;
                    } catch (RuntimeException error) {
                        dispatchCallEvent("error", token);
                    }
                    break;
                case "alive":
                    MobileCallService.markCallAlive(token);
                    break;
                case "end":
                    // The hold is cleared only for this page's own token, but any valid token is
                    // still passed to endCall.
                    if (token.equals(callToken)) callToken = null;
                    MobileCallService.endCall(token);
                    break;
                default:
                    break;
            }
        } catch (JSONException error) {
            // Malformed messages are dropped.
        }
    }

    /** Called by MobileCallService; an end or error event also ends this page's hold on the call. */
    void sendCallEvent(String event, String token) {
        // An event for another token leaves this page's hold unchanged.
        if (("end".equals(event) || "error".equals(event)) && token.equals(callToken)) callToken = null;
        dispatchCallEvent(event, token);
    }

    private void dispatchCallEvent(String event, String token) {
        try {
            JSONObject detail = new JSONObject().put("type", event).put("token", token);
            bridge.eval("window.dispatchEvent(new CustomEvent('ttalk:call',{detail:" + detail + "}))", null);
        } catch (JSONException error) {
            // Both values are plain strings.
        }
    }

    /** Pauses the WebView when the activity leaves, unless its call is live; resumes it on return. */
    void setActive(boolean active) {
        // While this page holds a call, leaving the activity keeps the WebView running.
        if (active) webView.onResume();
        else if (callToken == null) webView.onPause();
    }

    void release() {
        androidx.webkit.WebViewCompat.removeWebMessageListener(webView, "ttalkCall");
        // The field is read and cleared first, so a second release() finds no token and ends
        // nothing.
        String token = callToken;
        callToken = null;
        if (token != null) MobileCallService.endCall(token);
    }
}
