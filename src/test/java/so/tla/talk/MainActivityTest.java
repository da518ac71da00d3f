package so.tla.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.BridgeWebChromeClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Turning the feature back on keeps the unsupported-feature test from leaving it off for tests
     * that run later.
     */
    @After
    public void restoreFeatures() {
        WebViewFeature.setSupported("WEB_MESSAGE_LISTENER", true);
    }

    @Test
    public void launchInstallsTheWebMessageBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        for (String plugin : new String[] {"ServerRegistry", "MobileAuth", "MobileUpdate"})
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        assertTrue(WebViewCompat.hasListener(webView, "androidBridge"));
        // None of these names, including the listener's own, is registered as a JavaScript
        // interface.
        for (String name : new String[] {"androidBridge", "CapacitorCookiesAndroidInterface", "CapacitorHttpAndroidInterface"})
            assertNull(name, shadowOf(webView).getJavascriptInterface(name));
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof BridgeWebChromeClient);
        assertEquals("https://localhost/", webView.getUrl());
    }

    @Test
    public void withoutWebMessagesTheUpdateTextShows() {
        WebViewFeature.setSupported("WEB_MESSAGE_LISTENER", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) shadowOf(activity).getContentView();
        assertTrue(status.getText().toString().contains("Android System WebView"));
        assertTrue(!WebViewCompat.hasListener(activity.getBridge().getWebView(), "androidBridge"));
    }
}
