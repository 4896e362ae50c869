package p2pcompat;

import android.os.Build;

/**
 * Refuses below Android 10, where WifiP2pConfig.Builder does not exist, so that callers fall back
 * to a group without a config.
 */
public class P2pInitializer {
    public static void initialize() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw new Exception("Wi-Fi Direct group config needs Android 10");
    }
}
