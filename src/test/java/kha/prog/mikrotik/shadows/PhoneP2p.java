package kha.prog.mikrotik.shadows;

import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The tests' Wi-Fi Direct: answers as a phone would, owner of the group it creates, on any
 * channel, with its callbacks on the main looper.
 */
@Implements(WifiP2pManager.class)
public class PhoneP2p extends ShadowWifiP2pManager {
	public static WifiP2pGroup group;
	public static int deletedNetworkId = -1;
	public static boolean wpsStarted;
	/** The config of the last createGroup that had one. */
	public static WifiP2pConfig config;
	public static final List<WifiP2pServiceInfo> localServices = new ArrayList<>();

	@Resetter
	public static void reset() {
		ShadowWifiP2pManager.reset();
		group = null;
		deletedNetworkId = -1;
		wpsStarted = false;
		config = null;
		localServices.clear();
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static void succeed(WifiP2pManager.ActionListener listener) {
		if (listener != null)
			post(listener::onSuccess);
	}

	/** A group as the phone makes it: this phone owns it, network id 7, 2.4 GHz. */
	public static WifiP2pGroup ownGroup(String name, String passphrase) {
		WifiP2pGroup g = new WifiP2pGroup();
		g.setIsGroupOwner(true);
		g.setNetworkName(name);
		g.setPassphrase(passphrase);
		g.setNetworkId(7);
		g.setFrequency(2437);
		return g;
	}

	@Implementation
	protected void createGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		if (group == null)
			group = ownGroup("DIRECT-ab-Phone", "phonepass1");
		succeed(listener);
	}

	@Implementation
	protected void createGroup(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		PhoneP2p.config = config;
		if (group == null)
			group = ownGroup(config.getNetworkName(), config.getPassphrase());
		succeed(listener);
	}

	@Implementation
	protected void requestGroupInfo(WifiP2pManager.Channel c, WifiP2pManager.GroupInfoListener listener) {
		WifiP2pGroup g = group;
		post(() -> listener.onGroupInfoAvailable(g));
	}

	@Implementation
	protected void removeGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		group = null;
		succeed(listener);
	}

	@Implementation
	protected void startWps(WifiP2pManager.Channel c, WpsInfo wps, WifiP2pManager.ActionListener listener) {
		wpsStarted = true;
		succeed(listener);
	}

	@Implementation
	protected void deletePersistentGroup(WifiP2pManager.Channel c, int netId, WifiP2pManager.ActionListener listener) {
		deletedNetworkId = netId;
		succeed(listener);
	}

	@Implementation
	protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
		localServices.add(info);
		succeed(listener);
	}

	@Implementation
	protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		localServices.clear();
		succeed(listener);
	}
}
