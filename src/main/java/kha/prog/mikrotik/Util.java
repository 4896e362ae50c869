package kha.prog.mikrotik;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.security.SecureRandom;

/**
 * Theme choice shared by the screens, the Wi-Fi addresses of this device and new passphrases.
 */
public class Util {

	/** light1, light2 or light3 after "context.theme" in "mainShared", as the screens pick it by hand. */
	public static void setTheme(Activity activity) {
		String theme = activity.getSharedPreferences("mainShared", Context.MODE_PRIVATE).getString("context.theme", "context.theme1");
		if (theme.equals("context.theme1"))
			activity.setTheme(R.style.light1);
		else if (theme.equals("context.theme2"))
			activity.setTheme(R.style.light2);
		else
			activity.setTheme(R.style.light3);
	}

	public static void setDialogTheme(Activity activity) {
		activity.setTheme(R.style.dialog);
	}

	/** {own address, gateway} from the Wi-Fi DHCP info, or null when there is none. */
	@SuppressWarnings("deprecation")
	public static String[] wifiIpAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo info = wifi.getDhcpInfo();
		if (info == null)
			return null;
		return new String[]{Formatter.formatIpAddress(info.ipAddress), Formatter.formatIpAddress(info.gateway)};
	}

	/** A random passphrase of 16 hex digits, for a group started without one. */
	public static String randomPassphrase() {
		return String.format("%016x", new SecureRandom().nextLong());
	}
}
