package kha.prog.mikrotik;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Announces the hotspot's name and passphrase as a Wi-Fi Direct DNS-SD service, whose TXT record
 * a joining phone reads ("name", "pass").
 */
public class P2pDnsHelper {
	static final String SERVICE_TYPE = "_netshare._tcp";

	/** With clear set, the local services added before are removed first. */
	public static void startRegistration(String name, String pass, boolean clear, WifiP2pManager manager,
			WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		Map<String, String> record = new HashMap<>();
		record.put("name", name);
		record.put("pass", pass);
		if (clear)
			manager.clearLocalServices(channel, null);
		manager.addLocalService(channel, WifiP2pDnsSdServiceInfo.newInstance(name, SERVICE_TYPE, record), listener);
	}

	public static void cancelP2p(Context context) {
		WifiP2pManager manager = (WifiP2pManager) context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
		manager.clearLocalServices(manager.initialize(context, context.getMainLooper(), null), null);
	}
}
