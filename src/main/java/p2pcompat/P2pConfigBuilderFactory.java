package p2pcompat;

import android.net.wifi.p2p.WifiP2pConfig;

/**
 * Makes the Wi-Fi Direct group config builder (Android 10 and later).
 */
public class P2pConfigBuilderFactory {
    public static WifiP2pConfig.Builder createBuilder() {
        return new WifiP2pConfig.Builder();
    }
}
