// Stand-in for androidx.webkit's WebViewFeature: which WebView features this device's WebView has.
// The host side may switch a feature off to act as an older WebView.
package androidx.webkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WebViewFeature {
    private static final Set<String> unsupported = ConcurrentHashMap.newKeySet();

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        // Every feature counts as supported until switched off here, unlike the library's check of
        // the installed WebView.
        return !unsupported.contains(feature);
    }

    /** Host side: makes the feature present or missing. */
    public static void setSupported(String feature, boolean supported) {
        if (supported) unsupported.remove(feature);
        else unsupported.add(feature);
    }
}
