// Stand-in for a push-notifications helper called before a channel is made; it has nothing to do here.
package com.capacitorjs.plugins.pushnotifications;

public final class n_2 {
    private n_2() {
    }

    public static void a() {
    }
}
