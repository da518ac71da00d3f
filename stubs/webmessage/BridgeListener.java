// Stand-in for androidx.webkit's WebMessageListener: receives the messages pages post on a channel.
package webmessage;

import android.net.Uri;
import android.webkit.WebView;

public interface BridgeListener {
    void onPostMessage(WebView view, BridgeMessage message, Uri sourceOrigin, boolean isMainFrame,
            BridgeCallback replyProxy);
}
