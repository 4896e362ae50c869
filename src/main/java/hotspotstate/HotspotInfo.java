package hotspotstate;

/**
 * The group the last start created.
 */
public class HotspotInfo {
    public static String networkName;
    public static String passphrase;
    public static int frequency;
}
