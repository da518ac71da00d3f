// Stand-in for Capacitor's BridgeWebChromeClient: grants the resources a permission request asks for.
package com.getcapacitor;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public class b0_2 extends WebChromeClient {
    private final i_2 bridge;

    public b0_2(i_2 bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.grant(request.getResources());
    }
}
