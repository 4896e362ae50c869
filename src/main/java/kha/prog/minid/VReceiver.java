/*
 * Starts or stops the VPN service as Wi-Fi connectivity changes. Joining a network whose SSID
 * begins with DIRECT starts the VPN, or first asks for VPN permission through VpnActivity. Losing
 * the connection or turning Wi-Fi off stops the VPN, and when Wi-Fi itself is off the service
 * class is stopped as well.
 */
package kha.prog.minid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.util.Log;

import kha.prog.mikrotik.VpnActivity;

public class VReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.e("receiver", action);

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            boolean connected = ((NetworkInfo) intent

            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).isConnected();
            if (connected) {
                String ssid = wifi.getConnectionInfo().getSSID();
                // getConnectionInfo usually returns the SSID wrapped in double quotes, so the
                // prefix is checked both at index 0 and after the first character; SSIDs of five
                // characters or fewer are skipped.
                if (ssid.length() > 5 && (ssid.startsWith("DIRECT") || ssid.substring(1).startsWith("DIRECT"))) {
                    Log.i("and", "prepare");
                    // prepare returns null once the user has granted VPN permission, so the
                    // service can start directly; otherwise the activity asks for permission.
                    if (VpnService.prepare(context.getApplicationContext()) == null) {
                        if (vpn.isRunning() == false) {
                            Log.i("and", "start vpn");
                            context.startService(new Intent(context.getApplicationContext(), kha.prog.mikrotik.vpn.class));
                        }
                    } else {
                        Log.i("and", "start activity");
                        Intent vpnIntent = new Intent(context.getApplicationContext(), VpnActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not
                        // an activity.
                        vpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        vpnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        vpnIntent.putExtra("addr", "hh");

                        context.startActivity(vpnIntent);
                    }
                }
                Log.e("receiver", "connected to" + wifi.getConnectionInfo().getSSID());
            } else {

                if (vpn.isRunning()) {
                    Log.i("and", "send broad v");
                    context.stopService(new Intent(context, kha.prog.mikrotik.vpn.class));
                }
                // The service class stops only when Wi-Fi itself is off, not when it is merely
                // disconnected.
                if (!wifi.isWifiEnabled() && service.isRunning()) {
                    Log.i("and", "send broad s");
                    context.stopService(new Intent(context, kha.prog.mikrotik.service.class));
                }
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

            // Only the DISABLED state acts here; the enabling, enabled and disabling states are
            // ignored.
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                if (vpn.isRunning()) {
                    Log.i("and", "send broad v");
                    context.stopService(new Intent(context, kha.prog.mikrotik.vpn.class));
                }
                if (!wifi.isWifiEnabled() && service.isRunning()) {
                    Log.i("and", "send broad s");
                    context.stopService(new Intent(context, kha.prog.mikrotik.service.class));
                }
            }

        }
    }
}
