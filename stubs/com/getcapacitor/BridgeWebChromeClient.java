// Stand-in for Capacitor's BridgeWebChromeClient: grants the resources a permission request asks for.
package com.getcapacitor;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    private final Bridge bridge;

    public BridgeWebChromeClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Grants every resource at once, unlike Capacitor, which first asks for Android camera and
        // microphone permissions.
        request.grant(request.getResources());
    }
}
