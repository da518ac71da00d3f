// Stand-in for Capacitor's WebViewListener: told when a page starts loading in the bridge's WebView.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class h1_2 {
    /** A page started loading. */
    public void c(WebView view) {
    }
}
