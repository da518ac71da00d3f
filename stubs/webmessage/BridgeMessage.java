// Stand-in for androidx.webkit's WebMessageCompat: a message a page posted.
package webmessage;

public final class BridgeMessage {
    private final String data;

    public BridgeMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
