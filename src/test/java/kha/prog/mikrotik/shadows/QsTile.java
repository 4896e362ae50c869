package kha.prog.mikrotik.shadows;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

/**
 * The system's side of a Quick Settings tile: startActivityAndCollapse(PendingIntent) sends it
 * (Robolectric binds no tile service, so the real method finds no system service).
 */
@Implements(TileService.class)
public class QsTile extends ShadowTileService {
	@Implementation(minSdk = 34)
	protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
		intent.send();
	}
}
