/*
 * Runs the hotspot screen, where the start checkbox turns the hotspot on or off. Status text goes
 * through shared preferences rather than straight to views: methods write keys such as
 * "maximum_balace", "network_name" and "network_pass", and the change listener registered in
 * onCreate calls updateUI to redraw from them. Peer and connection broadcasts refresh the peer
 * list and request group info, and the answer reaches the peers fragment through groupListener.
 * Starting with Wi-Fi off takes two steps: toggleHotspot records a marker and enables Wi-Fi, then
 * wifiEnabled sees the marker and starts the group.
 */
package kha.prog.minid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kha.prog.mikrotik.R;
import kha.prog.proxy.Util;

public class MainActivity extends model implements SharedPreferences.OnSharedPreferenceChangeListener,View.OnClickListener,PeersFragment.DeviceActionListener
{
	TextView connect,pass;
	public TextView wps;
	CheckBox start;Dialog passwordDialog = null ;
	public static final String PAUSE = "server.pause";
	public static final String STARTVPN = "netshare.startvpn";
	LinearLayout startLayout;
	SharedPreferences preff;
	Intent vpn_intent;IntentFilter filt;
	/**
	 * True only between onResume and onPause; it is static, so every instance shares it.
	 */
	public static boolean enabled = false ;
	WebView webView;
	boolean proxy;
	
	
	private void getDevices(){
		
		p2pManager.requestGroupInfo(ch,groupListener);
	}
	
	/**
	 * Redraws every status view from preferences and the service state. The checkbox text falls
	 * back to the start hint when "maximum_balace" is unset, and the WPS view shows only while the
	 * service runs.
	 */
	private void updateUI(){
		
		this.start.setChecked(service.isRunning());
		this.start.setText(preff.getString("maximum_balace", getHint(R.string.start_hint)));
		connect.setText(getHint(R.string.name)+ "  " + preff.getString("network_name", ""));
		wps.setVisibility(service.isRunning()? View.VISIBLE:View.GONE);
		pass.setText(getHint(R.string.password)+"  "+ preff.getString("network_pass", ""));
		wps.setText(service.wps?getString(R.string.turn_wps_on):"WPS OFF");
		wps.setClickable(!service.wps);
		
		setFirst();
	}
	protected   void Connected()
	{
		
	}

	/**
	 * Acts only when this device owns the group. It saves the group name and passphrase for
	 * updateUI to show. If the service is not yet running, it also stops the vpn service, marks
	 * and starts the hotspot service, and shows the connection help page.
	 */
	@Override
	public void GroupInfo(WifiP2pGroup group)
	{
		if(group!=null&&group.isGroupOwner()){
			preff.edit().putString("network_name", group.getNetworkName()).apply();
			preff.edit().putString("network_pass", group.getPassphrase()).apply();
			if (!service.isRunning()) {
				if(vpn.isRunning())stopService(new Intent(this,kha.prog.mikrotik.vpn.class)) ;
				service.setRunning(true) ;
				startService(new Intent(this, kha.prog.mikrotik.service.class)) ;
				preff.edit().putBoolean("server_stat",true).apply();
				preff.edit().putString("maximum_balace", getHint(R.string.started)).apply();
				LinearLayout help=(LinearLayout)findViewById(R.id.help);
				
				
				webView.loadDataWithBaseURL(null, getHint(R.string.html_connection_msg), "text/html", "utf-8", null);
				help.setVisibility(View.VISIBLE);
				getId(group);
			}
		}
		 
	}	
	
	
	

	@Override
	public void ServiceAdded()
	{
		
	}

	@Override
	public void ServiceAvailable(Map<String, String> record, WifiP2pDevice device)
	{
		WifiP2pDevice busyDevice = new WifiP2pDevice();

		busyDevice.deviceName = record.get("name");
		busyDevice.deviceAddress = record.get("pass");
	}

	@Override
	public void UpnpAdded()
	{
	}

	@Override
	public void UpnpAvailable(List<String> usns, WifiP2pDevice device)
	{
	}

	/**
	 * With Wi-Fi off, it stores the wifi hint under "maximum_speed" so that wifiEnabled knows to
	 * scan once Wi-Fi is up. Otherwise it requests group info and scans at once, ignoring any
	 * exception from startScan.
	 */
	@SuppressLint("NewApi")
	void enableWifiAndScan(){
		if(!wm.isWifiEnabled()){
	   	preff.edit().putString("maximum_speed", getHint(R.string.wifi)).commit();
		Toast.makeText(this, "Enabling wifi...", Toast.LENGTH_SHORT).show();
		wm.setWifiEnabled(true );
	 }else {
		 getDevices();
		 try{
			 wm.startScan();
		 }catch(Exception e){} 
	     
	 }
	}protected void connect(AdapterView<?> parent, View view, int position, long id) {}
	String getHint(int id){
		return getResources().getString(id);
	}
public void getId(WifiP2pGroup grp)
	{
		
	}

	@Override
	public void getState(NetworkInfo.DetailedState state, SupplicantState ss)
	{
	}

	
	/**
	 * Only the start checkbox acts here. While the vpn service runs, the click is refused with a
	 * dialog whose OK button calls updateUI, which sets the checkbox the click already toggled
	 * back to the service state.
	 */
	@Override
	public void onClick(View v)
	{
		if(v==start){
			if (vpn.isRunning()) {
				new AlertDialog.Builder(this).setMessage("You are connected to NetShare Hotspot. to start Hotspot from this device please disconnect from the current hotspot first").setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateUI();
						}
					}).setTitle("NetShare").setIcon(R.drawable.b).show();
			}
			else
				toggleHotspot() ;

		}
	}

	@Override
	public void onConnected(){}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preff = getSharedPreferences("mainShared", vpn.get);
		
		// The theme must be set before setContentView inflates the views; any value other than the
		// first two themes falls to light3.
		if(preff.getString("context.theme", "context.theme1").equals("context.theme1")){setTheme(R.style.light1);}
		else if(preff.getString("context.theme", "context.theme1").equals("context.theme2")){setTheme(R.style.light2);}
		else setTheme(R.style.light3);
		// requestFeature has to come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.app_view); 
		webView = (WebView)findViewById(R.id.andr);
    wps = (TextView)findViewById(R.id.wps);
     vpn_intent = new Intent(this, kha.prog.mikrotik.vpn.class);
	  start = (CheckBox)findViewById(R.id.start);
	  connect=(TextView)findViewById(R.id.connect_hint);
	  pass = (TextView)findViewById(R.id.pass);
	  startLayout=(LinearLayout)findViewById(R.id.l_start);
	  startLayout.setOnClickListener(this);
	  start.setOnClickListener(this);
	  
	  // Seeds the status text from the service state, so a recreated activity shows "started"
	  // while the service keeps running.
	  if (!service.isRunning()) {
		  preff.edit().putString("maximum_balace", getHint(R.string.start_hint)).apply() ;
			preff.edit().putBoolean("server_stat",false).apply();
		} else {
			preff.edit().putString("maximum_balace", getHint(R.string.started)).apply() ;
			preff.edit().putBoolean("server_stat",true).apply();
		}
	  // Registered before updateUI so that every later preference write redraws the screen; it is
	  // unregistered in onDestroy.
	  preff.registerOnSharedPreferenceChangeListener(this);
	  updateUI();
	  
	   IntentFilter filter = new IntentFilter() ;
		filter.addAction("devices") ;
	filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) ;
	filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION) ;
	// Paired with unregisterReceiver in onDestroy; the two must stay matched.
	registerReceiver(p2pRecv,filter) ;
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing the dialog here keeps its window from outliving the activity.
		if (passwordDialog != null) {
			passwordDialog.dismiss();
			passwordDialog = null ;
		}
		preff.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(p2pRecv);
		super.onDestroy();
	}
	
	/**
	 * Puts the discover hint in "maximum_speed"; commit writes it synchronously.
	 */
	@Override
	public void onDiscover() {
		getSharedPreferences("mainShared",vpn.get).
			edit().putString("maximum_speed", getHint(R.string.discover)).commit();
	}
	@Override
	protected void onPause() {
		enabled = false ;
		super.onPause();
	}

	/**
	 * Redraws and re-requests group info so the screen matches any state that changed while
	 * paused.
	 */
	@Override
	protected void onResume() {
		enabled = true ;
		updateUI();
		getDevices();
		super.onResume();
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		updateUI();
	}

	/**
	 * When stopped with Wi-Fi off, it writes the wifi hint to "maximum_balace"; wifiEnabled
	 * compares against that same string to start the group once Wi-Fi turns on. When running, it
	 * stops, empties the peer list and clears "onoff".
	 */
	protected void toggleHotspot() {
		if (!service.isRunning()) {
			if(!wm.isWifiEnabled()){
		preff.edit().putString("maximum_balace", getHint(R.string.wifi)).commit();
		Toast.makeText(this, "Enabling wifi...", Toast.LENGTH_SHORT).show();
			wm.setWifiEnabled(true);
			} else {
				startGroup();
			}
		} else {
			stop();
			((PeersFragment)getFragmentManager().findFragmentById(R.id.frag_list)).clearPeers();
			
			getSharedPreferences("mainShared", 0).edit().putBoolean("onoff", false).commit() ;
		}
	}


	public void setFirst()
	{
	}
	/**
	 * Status becomes "starting" after the superclass call; the preference listener then redraws
	 * the checkbox text.
	 */
	@Override
	protected void startGroup() {
		super.startGroup() ;
		preff.edit().putString("maximum_balace", getHint(R.string.starting)).commit();
	}

	/**
	 * Every broadcast first starts a client-list lookup unless Util.RUNNING is set. The three
	 * registered actions then refresh the peer fragment and the UI, and request group info, whose
	 * answer goes to groupListener.
	 */
	BroadcastReceiver p2pRecv = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent intent)
		{
			if (!Util.RUNNING) {
				new Util().getClientList(MainActivity.this);
			}
    		String action = intent.getAction();
			    		if(action.equals("devices")||(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))||WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)){
					
							((PeersFragment)getFragmentManager().findFragmentById(R.id.frag_list)).updatePeers();
							updateUI();
							
							p2pManager.requestGroupInfo(ch,groupListener); 
		}
		}
		
	};
	/**
	 * Forwards group info to the peers fragment only when this device is the owner. A
	 * NullPointerException, such as when the fragment is not found, is swallowed.
	 */
	WifiP2pManager.GroupInfoListener groupListener = new WifiP2pManager.GroupInfoListener(){

				@Override
				public void onGroupInfoAvailable(WifiP2pGroup group)
				{
					try{	
						if(group!=null&&group.isGroupOwner()){
							
							
							
							((PeersFragment)getFragmentManager()
							 .findFragmentById(R.id.frag_list)).onGroupInfoAvailable( group);
						}
					}catch(NullPointerException npe){}
				}
			};
	/**
	 * Resumes whatever was waiting on Wi-Fi: a start marker left by toggleHotspot starts the
	 * group, and a scan marker left by enableWifiAndScan starts a scan. One call can trigger both.
	 */
	@SuppressLint("NewApi")
	@Override
	public void wifiEnabled()
	{
		String startStatus=preff.getString("maximum_balace", getHint(R.string.start_hint));
		String scanStatus= preff.getString("maximum_speed", getHint(R.string.connect_hint));
		if(startStatus.equals(getHint(R.string.wifi)))
			startGroup();
		if(scanStatus.equals(getHint(R.string.wifi)))wm.startScan();
	}

	@Override
	public void wifiResult(ArrayList<String> records)
	{
	}

	/** Asks the running service to start WPS. */
	public void wps() {
		sendBroadcast(new Intent(getPackageName() + ".wps"));
	}

	@Override
	public void showDetails(WifiP2pDevice device) {
		// Packs the device as "name#address", which dialog splits on '#'. A name that contains '#'
		// would shift the address field.
		startActivity(new Intent(this, dialog.class).putExtra("device.details", device.deviceName + "#" + device.deviceAddress));
	}

	@Override
	public void sp(DragEvent event, int view, String status) {
	}

	@Override
	public void edit(String address) {
		// Opens the blocked list for this address, passed in the "addr" extra.
		startActivity(new Intent(this, kha.prog.mikrotik.blocked.class).putExtra("addr", address));
	}
	
}
