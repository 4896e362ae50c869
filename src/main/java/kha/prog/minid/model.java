package kha.prog.minid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi Direct side of the hotspot screen: holds the managers, creates and removes the group and
 * reports Wi-Fi coming on; the screen gets the results through the abstract callbacks.
 */
public abstract class model extends Activity
{
	protected WifiP2pManager p2pManager;
	protected WifiP2pManager.Channel ch;
	protected WifiManager wm;

	BroadcastReceiver wifiRecv = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent intent)
		{
			if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED)
				wifiEnabled();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		p2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
		ch = p2pManager.initialize(this, getMainLooper(), null);
		registerReceiver(wifiRecv, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(wifiRecv);
		super.onDestroy();
	}

	/** Creates the group, then hands its info to GroupInfo; a group that already exists is reported too. */
	protected void startGroup() {
		p2pManager.createGroup(ch, new WifiP2pManager.ActionListener(){
			@Override
			public void onSuccess()
			{
				p2pManager.requestGroupInfo(ch, group -> GroupInfo(group));
			}

			@Override
			public void onFailure(int reason)
			{
				p2pManager.requestGroupInfo(ch, group -> GroupInfo(group));
			}
		});
	}

	/** Stops the hotspot service and removes the group. */
	protected void stop() {
		stopService(new Intent(this, kha.prog.mikrotik.service.class));
		p2pManager.removeGroup(ch, null);
	}

	public abstract void GroupInfo(WifiP2pGroup group);

	public abstract void ServiceAdded();

	public abstract void ServiceAvailable(Map<String, String> record, WifiP2pDevice device);

	public abstract void UpnpAdded();

	public abstract void UpnpAvailable(List<String> usns, WifiP2pDevice device);

	public abstract void getState(NetworkInfo.DetailedState state, SupplicantState ss);

	public abstract void onConnected();

	public abstract void onDiscover();

	public abstract void wifiEnabled();

	public abstract void wifiResult(ArrayList<String> records);
}
