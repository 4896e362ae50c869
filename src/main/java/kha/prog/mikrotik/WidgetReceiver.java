/*
 * Handles broadcast commands that stop the hotspot, the proxy service or the VPN connection,
 * acting only when the caller's security_key extra matches the stored one. Each command answers
 * with status broadcasts addressed to the requesting package. setHotspotEnabled either tears down
 * the Wi-Fi P2P group or launches StartHotspotActivity to bring it up.
 */
package kha.prog.mikrotik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class WidgetReceiver extends BroadcastReceiver {

	public static boolean BUSY = false;

	/**
	 * Turning off removes the Wi-Fi P2P group on a fresh channel bound to the main looper, then
	 * calls P2pDnsHelper.cancelP2p; the null listener means no success or failure callback
	 * arrives. Turning on is left entirely to StartHotspotActivity.
	 */
	private void setHotspotEnabled(Context context, boolean enabled) {
		WifiP2pManager mManager = (WifiP2pManager) context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
		final WifiP2pManager.Channel channel = mManager.initialize(context, Looper.getMainLooper(), null);
		if (!enabled) {
			mManager.removeGroup(channel, null);
			P2pDnsHelper.cancelP2p(context);
		} else {
				Intent startIntent = new Intent(context, StartHotspotActivity.class);
				// A receiver context has no activity task of its own, so the activity has to be
				// started in a new task.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the key that the caller gave when it started the hotspot, kept in mainShared, opens it.
		if (!TextUtils.equals(intent.getStringExtra("security_key"),
				context.getSharedPreferences("mainShared", 0).getString("security_key", null)))
			return;
		Intent statusIntent = new Intent("mgears.netshare.status");
		String req_package;
		// Status replies go only to package_id when the caller gives it, otherwise to the default
		// companion package.
		if (intent.hasExtra("package_id")) {
			req_package = intent.getStringExtra("package_id");
		} else {
			req_package = "com.mgears.mgservice.md";
		}

		statusIntent.setPackage(req_package);

		String debugInfo = "received " + intent.getAction() + " from: " + req_package;
		if (intent.hasExtra("local")) {
			debugInfo += " - local";
		}
		if (intent.hasExtra("proxy_only")) {
			debugInfo += " - proxy_only";
		}
		if (intent.hasExtra("hotspot_only")) {
			debugInfo += " - hotspot_only";
		}
		Log.i("WidgetReceiver", debugInfo);

		// Extras are checked in the order local, proxy_only, hotspot_only, so the first one
		// present wins; for example local together with proxy_only stops the hotspot and the
		// service but sends no status.
		if ("mgears.netshare.stop".equals(intent.getAction())) {
			if (intent.hasExtra("local")) {
				setHotspotEnabled(context, false);
				Intent stopIntent = new Intent(context, service.class);
				context.stopService(stopIntent);
			} else if (intent.hasExtra("proxy_only")){
				// proxy_stopped is sent here only when the service was not running; when it was,
				// this branch sends nothing before stopping it.
				if(!service.isRunning()){
					statusIntent.putExtra("status", "proxy_stopped");
					context.sendBroadcast(statusIntent);
				}
				Intent stopIntent = new Intent(context, service.class);
				context.stopService(stopIntent);

			}
			else {
				// Returns before stopService, so the proxy service keeps running.
				if(intent.hasExtra("hotspot_only")) {
					setHotspotEnabled(context, false);
					statusIntent.putExtra("status", "stopped");
					context.sendBroadcast(statusIntent);
					return;
				}
				statusIntent.setPackage(req_package);
				setHotspotEnabled(context, false);
				statusIntent.putExtra("status", "stopped");
				context.sendBroadcast(statusIntent);
				// statusIntent is reused, so this second broadcast replaces the status extra with
				// proxy_stopped.
				if(!service.isRunning()){
					statusIntent.putExtra("status", "proxy_stopped");
					context.sendBroadcast(statusIntent);
				}
				Intent stopIntent = new Intent(context, service.class);
				context.stopService(stopIntent);
			}
		}
		else if ("mgears.netshare.disconnect".equals(intent.getAction())) {
			statusIntent.setPackage(req_package);
			// disconnected is broadcast only when the VPN is already down; vpn.stop is called
			// either way.
			if(!vpn.isRunning()){
				statusIntent.putExtra("status", "disconnected");
				context.sendBroadcast(statusIntent);
			}
			vpn.stop(context);
		}
	}
}
