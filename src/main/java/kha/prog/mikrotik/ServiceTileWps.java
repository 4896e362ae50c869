/*
 * Shows and triggers WPS on the NetShare hotspot from a Quick Settings tile. While the tile is
 * visible it listens to the "mainShared" preferences, and any change to the "wps" key redraws the
 * tile from the service state. A click sends a broadcast named after the package only when the
 * hotspot runs and WPS is off.
 */
package kha.prog.mikrotik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

public class ServiceTileWps extends TileService implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onStartListening() {
        Log.i("NetShare.TileWPS", "Start listening");

        SharedPreferences prefs = getSharedPreferences("mainShared", MODE_PRIVATE);
        // Registered here and removed in onStopListening, so redraws happen only while the tile is
        // shown.
        prefs.registerOnSharedPreferenceChangeListener(this);
        update();
    }

    @Override
    public void onStopListening() {
        Log.i("NetShare.TileWPS", "Stop listening");

        SharedPreferences prefs = getSharedPreferences("mainShared", MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onClick() {
        Log.i("NetShare.TileWPS", "Click");

        // A click while WPS is already on also reaches the else branch and shows the same toast.
        if(service.isRunning() && !service.wps){
            sendBroadcast(new Intent(getPackageName() + ".wps"));
        }
        else{
            Toast.makeText(this, "Start NetShare hotspot first", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("wps".equals(key))
            update();
    }

    private void update() {
        boolean active = service.isRunning();
        // getQsTile can return null, so the state is set only when a tile exists.
        Tile tile = getQsTile();
        if (tile != null) {

            // The tile is active only when the service runs and its wps flag is set.
            tile.setState(active && service.wps?Tile.STATE_ACTIVE:Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
}
