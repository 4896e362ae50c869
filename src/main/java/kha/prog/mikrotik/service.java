package kha.prog.mikrotik;

import android.content.Context;

/**
 * Subclass kept so the hotspot service is declared under this package, as vpn is. It tells the
 * home-screen widget whether the hotspot runs.
 */
public class service extends kha.prog.minid.service{

	@Override
	public void onCreate() {
		super.onCreate();
		setEnabled(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setEnabled(false);
	}

	private void setEnabled(boolean enabled) {
		getSharedPreferences("mainShared", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
		MainWidget.updateWidgets(this);
	}
}
