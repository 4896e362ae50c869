/*
 * Runs a Quick Settings tile that turns a Wi-Fi Direct hotspot on and off. A click first checks
 * for Wi-Fi Direct support. If the hotspot's service is running, the click stops it and removes
 * the P2P group. Otherwise it marks the tile unavailable and opens StartHotspotActivity. Whenever
 * the tile starts listening, its state is read again from service.isRunning(), the static flag
 * that both paths rely on.
 */
package kha.prog.mikrotik;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

import compat.HotspotIntentLauncher;

@TargetApi(Build.VERSION_CODES.N)
public class ServiceTileMain extends TileService {
	
    /**
     * The service is stopped before the P2P group is removed, and then the tile is set inactive at
     * once without waiting for the next listening callback.
     */
    private void stopHotspot() {        
        WifiP2pManager manager = (WifiP2pManager) 
            getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        // A new channel is made on each stop and is used only for the removeGroup call below.
        WifiP2pManager.Channel channel = manager.initialize(this, getMainLooper(), null);
        
        Intent stopIntent = new Intent(this, service.class);
        stopService(stopIntent);
        manager.removeGroup(channel, null);
        
        // getQsTile can return null, so every tile change in this class is guarded.
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
    
    private void update() {
        boolean serviceWorking = service.isRunning();
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(serviceWorking ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
	
	@Override
	public void onClick() {
        Log.i("NetShare.TileMain", "Click");
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            Toast.makeText(ServiceTileMain.this, "Your device does'nt support Wi-Fi Direct", 
                                Toast.LENGTH_SHORT).show();
            Tile tile = getQsTile();
            if (tile != null) {
                tile.setState(Tile.STATE_INACTIVE);
                tile.updateTile();
            }
            return;
        }
        
        if (service.isRunning()) {
            stopHotspot();
        } else {
            Tile tile = getQsTile();
            if (tile != null) {
                // Unavailable marks the tile as busy while the activity starts, and update later
                // sets it active or inactive.
                tile.setState(Tile.STATE_UNAVAILABLE);
                tile.updateTile();
            }
            Intent intent = new Intent(this, StartHotspotActivity.class);
            // Records the tile as the start origin in shared static state before the activity
            // runs.
            service.startedBy = "serviceTile";
            // On API 34 and above, the activity is launched through a PendingIntent passed to
            // HotspotIntentLauncher instead of through startActivityAndCollapse.
            if (Build.VERSION.SDK_INT >= 34) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_MUTABLE);
                HotspotIntentLauncher.launch(this, pending);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityAndCollapse(intent);
            }
        }
	}	
	
	@Override 
    public void onStartListening() {
        Log.i("NetShare.TileMain", "Start listening");
        // The tile is synced each time it becomes visible, because the service may have started or
        // stopped while the tile was not listening.
        update();
    }
	
}
