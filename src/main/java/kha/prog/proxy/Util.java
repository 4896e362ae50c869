/*
 * Android helpers for the proxy: preference checks, a dip-to-pixel conversion, removing a saved
 * Wi-Fi Direct persistent group, reading the kernel ARP table to map client MAC and IP addresses,
 * and reading a group's network id. The WifiP2pManager and WifiP2pGroup methods are reached
 * through reflection, and their failures are swallowed. getClientList clears the mac_ip_map
 * preferences, then a background thread fills mainShared and macaddr with mappings, and the static
 * RUNNING flag shows whether that scan is still going. A native library is loaded when the class
 * is initialized.
 */
package kha.prog.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import kha.prog.mikrotik.Constant;
import kha.prog.minid.vpn;

public class Util {
	static {
		System.loadLibrary("test");
	}

	/**
	 * Pieces joined at run time to build reflective method names; removeSavedGroup joins
	 * persistentWord and groupWord.
	 */
	private String startWord="start" ,
	wpsWord="Wps",
	separator="_",
	persistentWord="Persistent",			
	groupWord="Group";
	
	/**
	 * Returns true whatever the flags in pro_pref hold.
	 */
	public static boolean check_filter(Context context) {
    	SharedPreferences pref_pro = context.getSharedPreferences("pro_pref", vpn.get);
    	if	(
    		!pref_pro.getBoolean("all", true) &&
    		!pref_pro.getBoolean("pro1", true) &&
    		pref_pro.getBoolean("ofer", true) 
    		) {
    	} 
   		return true;
    }

    /**
     * Returns true in every case; the preference and package reads do not change the result.
     */
    public static boolean check_limi(Context context) {
    	SharedPreferences pref_pro = context.getSharedPreferences("pro_pref", vpn.get);
		if	(
    		pref_pro.getBoolean("any", true) 
    		) {
    	} else if		
			(
    		!(context.getSharedPreferences(Constant.getBlock(""), vpn.get).getLong("rate" , 0l) > (50l * 1024l * 1024l))
    		) {
    		try {
     	   		long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
     	   		long now = new Date().getTime();
    			
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    	}
    	return true;
    }
	
    public static int dips2pixels(int dips, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 11 dips at density 1.5 give
        // 16.5, plus 0.5 is 17.
        return (int) (dips * scale + 0.5f);
    }
    

    /**
     * Set true by getClientList before its scan thread starts, and back to false when the thread
     * finishes or cannot be started.
     */
    public static boolean RUNNING=false;
    public static void get(Context context) {
    }
    
	public final void removeSavedGroup(Context context, int num) {		
		int networkId=0;
		SharedPreferences main=context.getSharedPreferences("mainShared", 0);
		// Acts only when a positive network id is stored under network_name.
		if ((networkId=main.getInt("network_name",0))>0) {        
        	Looper looper=context.getMainLooper();
        	WifiP2pManager manager = 
        			(WifiP2pManager)
					context.
					getSystemService(Context.WIFI_P2P_SERVICE);
	
			WifiP2pManager.Channel channel= manager.initialize(context, looper, null);
			try {
				// The method name is built and invoked by reflection; any failure, including a
				// missing method, is ignored.
				WifiP2pManager.class.getDeclaredMethod("delete"+persistentWord+groupWord,
								      WifiP2pManager.Channel.class,
								      int.class,
								      WifiP2pManager.ActionListener.class)
						.invoke(manager,
								      channel,
								      networkId,
								      null);
			} catch (Exception e) {
				
			}
		}
	}
	
	public void getClientList(final Context context) {
		SharedPreferences macIpMap=
				context.getSharedPreferences("mac_ip_map",
							  vpn.get);
		
		// Cleared synchronously with commit before the scan thread starts.
		macIpMap.edit().clear().commit();
		
	 	Runnable arp = new Runnable() {
        	@Override
        	public void run() {
            	BufferedReader br = null;
            	try {
                	br = new BufferedReader(new FileReader("/proc/net/arp"));
                	String line;
                	while ((line = br.readLine()) != null) {
                    	// Lines of /proc/net/arp are split on runs of spaces, with column 0 the IP
                    	// address and column 3 the hardware address; the header line fails the MAC
                    	// pattern and is skipped.
                    	String[] splitted = line.split(" +");
                    	if (splitted != null && splitted.length >= 4) {
                        	String mac = splitted[3];
                        	if (mac.matches("..:..:..:..:..:..")) {
                        		// Only addresses starting with 192.168.49 are recorded, both MAC
                        		// to IP in mainShared and IP to MAC in macaddr.
                        		if (splitted[0].startsWith("192.168.49")) {
                        			SharedPreferences mainShared = context.getSharedPreferences("mainShared", vpn.get);
                        			SharedPreferences macShared = context.getSharedPreferences("macaddr", vpn.get);
                        			mainShared.edit().putString(mac, splitted[0]).apply();
                        			macShared.edit().putString(splitted[0], mac).apply();
                        			Log.i("wifi", splitted[0]+":"+mac);
                        			
                        		}
                        	}
                    	}
                	}
            	} catch (Exception e) {
            		Log.e(this.getClass().toString(), e.toString());
            	} finally {
                	try {
                		if (br != null) {
                    		br.close();
                		}
                	} catch (IOException e) {
                		Log.e(this.getClass().toString(), e.getMessage());
                	}
                	RUNNING = false;
            	}
        	}
    	};
    	RUNNING=true;
    
    	try {
    		Thread thread = new Thread(arp);
    		thread.start();
        } catch (OutOfMemoryError e) {
           RUNNING=false;
        }
	}
	
	
	/**
	 * Reads the group's network id through reflection, returning 0 when the method cannot be found
	 * or invoked.
	 */
	public int getId(WifiP2pGroup group) {
		Method getNetworkId=null;
		try {
			getNetworkId = WifiP2pGroup.class.
					getMethod("getNetworkId");
		return (Integer) getNetworkId.
						invoke(group, (Object [])null);
			
		} catch (IllegalAccessException 
				| IllegalArgumentException 
				| InvocationTargetException 
				| NoSuchMethodException 
				| SecurityException e) {
			e.printStackTrace();			
		}
		return 0;
}
	
	
	
}
