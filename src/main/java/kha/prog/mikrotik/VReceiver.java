package kha.prog.mikrotik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Hands Wi-Fi network and Wi-Fi state changes to the screen that registered it.
 */
public class VReceiver extends BroadcastReceiver {

	public interface OnNewIntent {
		void networkChanged(Intent intent, boolean connected, boolean isWifi);

		void wifiChanged(Intent intent, boolean enabled);
	}

	private final OnNewIntent listener;
	private final String tag;

	public VReceiver(OnNewIntent listener, String tag) {
		this.listener = listener;
		this.tag = tag;
	}

	public static IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(tag, "received " + intent.getAction());
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			listener.networkChanged(intent, info.isConnected(), info.getType() == ConnectivityManager.TYPE_WIFI);
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			listener.wifiChanged(intent, intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED);
		}
	}
}
