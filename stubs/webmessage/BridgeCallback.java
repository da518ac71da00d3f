// Stand-in for androidx.webkit's JavaScriptReplyProxy: posts a reply back to the page that sent a message.
package webmessage;

public interface BridgeCallback {
    void reply(String message);
}
