// Stand-in for Capacitor's WebViewListener: told when a page starts loading in the bridge's WebView.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    /** A page started loading. */
    public void onPageStarted(WebView view) {
    }
}
