package c2;

/**
 * A host that asked for this phone's notifications, as queued from the share screen.
 */
public class ShareItem {
    public final String key;
    public final String host;

    public ShareItem(String key, String host) {
        this.key = key;
        this.host = host;
    }
}
