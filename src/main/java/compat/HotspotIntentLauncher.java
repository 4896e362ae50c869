package compat;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

/**
 * Opens an activity from a tile on Android 14 and later, where only a PendingIntent is accepted.
 */
public class HotspotIntentLauncher {
    public static void launch(TileService tile, PendingIntent intent) {
        tile.startActivityAndCollapse(intent);
    }
}
