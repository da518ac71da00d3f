// Stand-in for androidx.webkit's JavaScriptReplyProxy: posts a reply back to the page that sent a message.
package androidx.webkit;

public interface JavaScriptReplyProxy {
    void postMessage(String message);
}
