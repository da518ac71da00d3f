// Stand-in for androidx.webkit's WebViewCompat web-message calls. Robolectric has no system WebView,
// so the host side posts as a page through post(), which applies the listener's origin rules.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    private static final Map<WebView, Map<String, Registration>> listeners = new WeakHashMap<>();
    private static final Map<WebView, List<String>> startScripts = new WeakHashMap<>();

    private WebViewCompat() {
    }

    /** Receives the messages pages post on a channel. */
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    private static final class Registration {
        final Set<String> originRules;
        final WebMessageListener listener;

        Registration(Set<String> originRules, WebMessageListener listener) {
            this.originRules = originRules;
            this.listener = listener;
        }
    }

    public static synchronized void addWebMessageListener(WebView webView, String name, Set<String> originRules,
            WebMessageListener listener) {
        Map<String, Registration> named = listeners.computeIfAbsent(webView, view -> new HashMap<>());
        if (named.containsKey(name)) throw new IllegalArgumentException("A listener named " + name + " exists");
        named.put(name, new Registration(originRules, listener));
    }

    public static synchronized void removeWebMessageListener(WebView webView, String name) {
        Map<String, Registration> named = listeners.get(webView);
        if (named != null) named.remove(name);
    }

    /**
     * Origin rules are ignored here; the library injects only into frames whose origin matches
     * them.
     */
    public static synchronized void addDocumentStartJavaScript(WebView webView, String script, Set<String> originRules) {
        startScripts.computeIfAbsent(webView, view -> new ArrayList<>()).add(script);
    }

    /** Host side: the document-start scripts added to the WebView. */
    public static synchronized List<String> startScripts(WebView webView) {
        return new ArrayList<>(startScripts.getOrDefault(webView, new ArrayList<>()));
    }

    /** Host side: whether a listener of that name is installed. */
    public static synchronized boolean hasListener(WebView webView, String name) {
        Map<String, Registration> named = listeners.get(webView);
        return named != null && named.containsKey(name);
    }

    /**
     * Host side: a page of the origin posts data on the named channel. Returns false when no
     * listener of that name exists or the origin matches none of its rules.
     */
    public static boolean post(WebView webView, String name, String origin, boolean isMainFrame, String data,
            JavaScriptReplyProxy page) {
        Registration registration;
        synchronized (WebViewCompat.class) {
            Map<String, Registration> named = listeners.get(webView);
            registration = named == null ? null : named.get(name);
        }
        // Only an exact origin or "*" matches here, unlike the library, which also allows
        // subdomain wildcards.
        if (registration == null || !(registration.originRules.contains(origin) || registration.originRules.contains("*"))) return false;
        registration.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), isMainFrame, page);
        return true;
    }
}
