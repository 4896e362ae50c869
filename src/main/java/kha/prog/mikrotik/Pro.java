/*
 * Extends MainActivity with licence and hotspot handling. On creation it checks a stored pro flag
 * and whether a key package from the Play Store is installed, then either offers a rating prompt
 * or shows the activation layout. It resets the Wi-Fi Direct persistent group through a hidden
 * method found by reflection, using the network id that getId saved under "net_id" in
 * "mainShared". prefs is assigned in onCreate and must be set before setAds reads it.
 */
package kha.prog.mikrotik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kha.prog.minid.MainActivity;

public class Pro extends MainActivity {

	TextView editButton;
	SharedPreferences prefs;

	/**
	 * The "force" layout is shown only while the "any" flag in "pro_pref" is false.
	 */
	private void activation(long tt) {
		View did = findViewById(R.id.pro_force);
		boolean pro_activated = getSharedPreferences("pro_pref", 0).getBoolean("any", false);
		LinearLayout f = (LinearLayout) findViewById(R.id.force);
		if (pro_activated)
			f.setVisibility(View.GONE);
		else
			f.setVisibility(View.VISIBLE);

	}


	/**
	 * "Reset" deletes the persistent group; "OK" only dismisses.
	 */
	private void showResetDialog() {

		new AlertDialog.Builder(Pro.this).setPositiveButton("Reset", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				resetPersistentGroup();

			}
		}).setNegativeButton("OK", null)
				.setMessage(getString(R.string.password_limit)).show();
	}
	private void setAds() {

		try {
			// The prompt needs the "rate" value above 50000000 and no "rated" flag; choosing
			// either "no" or "rate" stores the flag, so it never appears again after that.
			if (prefs.getLong("rate", 0) > 50000000 && !prefs.getBoolean("rated", false))
				new AlertDialog.Builder(this).setMessage(getString(R.string.msg_rate))
						.setNegativeButton(getString(R.string.no_rate),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										prefs.edit().putBoolean("rated", true).commit();
									}
								})
						.setPositiveButton(getString(R.string.rate),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
										prefs.edit().putBoolean("rated", true).commit();
									}
								})
						.setNeutralButton(getString(R.string.remind),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// "Later" stores nothing, so the prompt comes back the next time the screen opens.
									}
								}).show();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true only when the "netshare.key" package exists and its recorded installer is the
	 * Play Store; a missing package or any failure reading the installer yields false.
	 */
	boolean isKeyFromPlayStore() {
		boolean this_is_from_play_store = false;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo("netshare.key", 0);
			try {

				String installerName = getPackageManager().getInstallerPackageName(pi.packageName);
				Log.e("NetShareKey", pi.packageName + " Installer: " + installerName);
				// getInstallerPackageName returns null when no installer was recorded.
				if (installerName != null && installerName.equals("com.android.vending")) {
					this_is_from_play_store = true;
				}
			} catch (Exception e) {
				Log.e("NetShareKey", "Key " + e.getMessage());
			}


		} catch (PackageManager.NameNotFoundException e) {
			Log.e("NetShareKey", "Key not installed");
			e.printStackTrace();
		}
		return this_is_from_play_store;
	}

		/**
		 * The two labels are joined at lookup time: "delete" + "Persistent" + "Group" gives
		 * "deletePersistentGroup".
		 */
		private String persistentLabel = "Persistent" ;

	private String groupLabel = "Group" ;
	public final void resetPersistentGroup() {
		// Negative ids are skipped; the default 0, used when getId never stored an id, passes the
		// check.
		int netId = getSharedPreferences( "mainShared",0).getInt("net_id",0);
		if (netId >= 0) {
			Looper looper = this.getMainLooper();
			WifiP2pManager wifiP2pManager = (WifiP2pManager)    getSystemService(WIFI_P2P_SERVICE);
			// Bound to the main looper, with no listener for a lost channel.
			WifiP2pManager.Channel channel = wifiP2pManager.initialize(this, looper, null);

			try {
				// hidden API, looked up by reflection
				Method deleteGroup = WifiP2pManager.class.getDeclaredMethod("delete" + this.persistentLabel +    this.groupLabel , new Class[]{WifiP2pManager.Channel.class, Integer.TYPE, WifiP2pManager.ActionListener.class});
				// With a null listener the outcome of the delete is not reported; only reflection
				// failures, such as the method being absent, reach the catch and the toast.
				deleteGroup.invoke(wifiP2pManager, channel, Integer.valueOf(netId), null);
			} catch (Exception e) {
				Log.e("Fail to reset Hotspot Name/Password", String.valueOf(e));
				Toast.makeText(this, "Fail to reset Hotspot Name/Password", Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	public void getId(WifiP2pGroup wifiP2pGroup){
		Integer  netId = 0;

		try {
			Method method = WifiP2pGroup.class.getMethod("getNetworkId");
			netId = (Integer)method.invoke(wifiP2pGroup, (Object[])null);
			Log.i("id",netId+"-"+netId);
			getSharedPreferences("mainShared", MODE_PRIVATE).edit().putInt("net_id",netId).apply();
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(Constant.getBlock(""), MODE_PRIVATE);
		boolean pro_activated = getSharedPreferences("pro_pref", 0).getBoolean("any", false);
		long total = prefs.getLong("rate", 0);

		// Activated or keyed installs get the rating prompt; all others get the activation view.
		if (pro_activated || isKeyFromPlayStore())
			setAds();
		else
			activation(total);
		editButton = (TextView) findViewById(R.id.ed);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResetDialog();
			}
		});
		// wps and wps() come from MainActivity.
		wps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wps();
			}
		});
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so an activation completed elsewhere hides the layout when the
		// user returns.
		activation(0);
		super.onResume();
	}

	void rate() {
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));

	}

	/**
	 * The dialog appears only once the "and" counter reaches the limit; unlocking resets the
	 * counter to 0 and then opens the purchase screen with "buy" set to "c".
	 */
	void showUnlockDialog() {
		// 20 MB free limit
		if (getSharedPreferences(Constant.getBlock(""), kha.prog.minid.vpn.get).getLong("and", 0) >= 20971520L)
			new AlertDialog.Builder(this).setNeutralButton("Unlock Full Version",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							getSharedPreferences(Constant.getBlock(""), kha.prog.minid.vpn.get).edit().putLong("and", 0).apply();
							startActivity(new Intent(Pro.this, kha.prog.minid.Pro.class).putExtra("buy", "c"));

						}
					}).setMessage("Unlock full version to enjoy sharing internet without time limit, with your support we will be able to develop the app making it better than ever").show();
	}


}
