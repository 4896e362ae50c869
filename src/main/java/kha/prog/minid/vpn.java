/*
 * Runs a VpnService that loads a native library, builds a tun interface and hands its descriptor
 * to native code along with a SOCKS5 endpoint (myGate:socks_port). onCreate runs init, setupVPN
 * and startVpn in that order, then registers the stop receiver and starts the NetShare
 * HandlerThread. Usage records given to accountUsage are tagged with a package name from uidMap
 * and posted to UsageHandler, which writes counters and logs into SharedPreferences on that
 * thread. A stop broadcast, onRevoke or a failed setup all lead to stop(), which tears down the
 * native side and the descriptor before stopSelf.
 */
package kha.prog.minid;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import kha.prog.mikrotik.Constant;
import kha.prog.mikrotik.R;
import kha.prog.mikrotik.Usage;
import kha.prog.proxy.Util;

public class vpn extends VpnService {

	public static final String BROADCAST_VPN_STATE = "com.vpn.example.android.animationsdemo";

	private volatile Looper looper;
	private HandlerThread handlerThread;
	public static String out = "vpn.out";
	/**
	 * Passed as the mode to every getSharedPreferences call here; 0 is Context.MODE_PRIVATE.
	 */
	public static int get = 0;
	public static String myGate = "192.168.49.1", myAddr;
	public static int socks_port = 8181, proxy_port = 8282;
	public IntentFilter intentFilter;

	public int Port() {
		return 6000;
	}

	private static String addr = "192.168.49.1";

	/**
	 * The established tun descriptor, or null when none is open; setupVPN builds a new one only
	 * while it is null, and stop and onDestroy set it back to null after closing it.
	 */
	private ParcelFileDescriptor vpnp = null;

	boolean pro = false;

	IntentFilter stopFilter;
	/**
	 * Set once startForeground has run, so stop() calls stopForeground only when the service
	 * actually went foreground.
	 */
	boolean starting = false;

	/**
	 * Static, so it is shared by every instance in the process; onCreate skips all setup while it
	 * is true.
	 */
	private static boolean isRunning = false;

	public static boolean isRunning() {
		return isRunning;
	}

	static PowerManager.WakeLock wlInstance = null;

	/**
	 * Creates one process-wide partial wake lock on the first call and returns that same lock
	 * afterwards; it is reference counted, so each acquire needs its own release, and synchronized
	 * so two first callers cannot create two locks.
	 */
	private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
		if (wlInstance == null) {
			PowerManager pm = (PowerManager) (context
					.getSystemService(Context.POWER_SERVICE));
			wlInstance = pm
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							context.getString(R.string.app_name)
									+ " wakelock");
			wlInstance.setReferenceCounted(true);
		}
		return wlInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// On a fresh start the same broadcast is sent again after setup, so listeners receive it
		// twice; when already running, only this one goes out.
		sendBroadcast(new Intent("kha.vpn.start"));

		if (isRunning()) {
			Log.e("vpnService", "onCreate");
			return;
		}
		// If the native library cannot be linked, Util.get(this) runs and init is tried once more;
		// a second UnsatisfiedLinkError is not caught and aborts onCreate.
		try {
			init();
		} catch (UnsatisfiedLinkError e) {
			Util.get(this);
			init();
		}
		// If setupVPN returns null here, startVpn retries it once and otherwise stops the service.
		vpnp = setupVPN();
		startVpn();
		Log.i("vpnService", "onCreate" + (vpnp == null ? " null " : ""));

		isRunning = true;
		stopFilter = new IntentFilter();
		stopFilter.addAction("kha.prog.mikrotik.vpn.stop");
		sendBroadcast(new Intent("kha.vpn.start"));
		registerReceiver(stopReceiver, stopFilter);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// UsageHandler runs on this background thread, so preference writes and the STOP handling
		// happen off the caller's thread.
		handlerThread = new HandlerThread("NetShare",
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		looper = handlerThread.getLooper();
		uhandler = new UsageHandler(looper);
	}

	@Override
	public void onDestroy() {
		looper.quit();
		getSharedPreferences("vpn", get).edit().clear().commit();
		isRunning = false;
		unregisterReceiver(stopReceiver);
		try {
			// The native side is stopped with the fd before the descriptor is closed, the same
			// order stop() uses.
			if (vpnp != null) {
				stopNative(vpnp, true);
				stopVPN(vpnp);
				vpnp = null;
			}
		} catch (Throwable e) {
			Log.e("vpn", e.toString() + "\n" + Log.getStackTraceString(e));
		}
		isRunning = false;
		done();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("vpnService", "startCommand");
		// All setup happens in onCreate; START_STICKY only asks the system to recreate the service
		// if its process is killed.
		return START_STICKY;
	}

	BroadcastReceiver stopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("kha.prog.mikrotik.vpn.stop".equals(intent.getAction())) {
				// stop() is not run on the receiver's thread but queued to UsageHandler, so it
				// executes on the NetShare thread after any usage messages already waiting.
				uhandler.sendEmptyMessage(UsageHandler.STOP);
			}
			Log.i("vpn", "stoped");
		}
	};

	@SuppressLint("NewApi")
	private Notification notif() {
		Intent mainIntent = new Intent(this, kha.prog.mikrotik.Pro.class);
		mainIntent.putExtra("num", 8);
		PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0,
				mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle("NetShare")
				.setContentIntent(mainPendingIntent)
				.setContentText("Sharing Internet").setSmallIcon(R.drawable.b)
				.setAutoCancel(false).setOngoing(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return builder.build();
		} else {
			return builder.getNotification();
		}
	}

	public static int setupCount = 0;

	@SuppressLint("NewApi")
	private ParcelFileDescriptor setupVPN() {

		Log.e("vpn", "established " + setupCount);
		setupCount++;
		// Repeated calls return the open descriptor unchanged; a tunnel is built only when none
		// exists.
		if (vpnp == null) {
			Builder builder = new Builder();
			// Local tun address is 192.168.97.x, where x comes from sender().getLastOctet("49").
			builder.addAddress("192.168.97." + new sender().getLastOctet("49"), 32);
			builder.addRoute("0.0.0.0", 1);
			builder.addDnsServer("8.8.8.8");
			builder.addDnsServer("8.8.4.4");
			builder.addRoute("192.168.49.139", 32);
			for (int i = 64; i < 255; i++)
				try {
					if (i != 127 && i != 192) {
						builder.addRoute(i + ".0.0.0", 8);
					}
					if (i == 254) {
						Log.i("vpn", "succeed");
					}
				} catch (Exception ex) {
				}
			builder.setMtu(10000);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				List<PackageInfo> packages = getPackageManager()
						.getInstalledPackages(0);

				for (int i = 0; i < packages.size(); i++) {
					// Packages sharing a uid overwrite each other, so uidMap keeps whichever was
					// listed last for that uid.
					uidMap.put(packages.get(i).applicationInfo.uid, packages.get(i).packageName);
					// Apps that "device.allowed" (appsActivity's, keyed by package) marks false are
					// excluded from the tunnel; a missing value counts as allowed.
					if (!getSharedPreferences("device.allowed", get)
							.getBoolean(packages.get(i).packageName, true)) {
						try {
							builder.addDisallowedApplication(packages.get(i).packageName);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// Before Lollipop apps cannot be excluded per package; only the uid-to-package map
				// for log and accountUsage is built.
				List<PackageInfo> packages = getPackageManager()
						.getInstalledPackages(0);
				for (int i = 0; i < packages.size(); i++) {
					uidMap.put(packages.get(i).applicationInfo.uid, packages.get(i).packageName);
				}
			}
			try {
				// Exceptions are swallowed, and establish returns null when the app is not
				// prepared as a VPN, so vpnp can stay null; startVpn checks for that.
				vpnp = builder.setSession("NetShare").establish();
			} catch (Exception e) {
			}
		}
		return vpnp;
	}
		
	/**
	 * If reading the fd or the native stop throws, native stop is called again with -1 in place of
	 * the descriptor.
	 */
	private void stopNative(ParcelFileDescriptor pfd, boolean destroy) {
		try {
			stop(pfd.getFd(), destroy);
		} catch (Throwable e) {
			Log.e("vpn", e.toString() + "\n" + Log.getStackTraceString(e));
			stop(-1, destroy);
		}
	}

	private void stopVPN(ParcelFileDescriptor pfd) {
		Log.i("vpn", "Stopping");
		try {
			pfd.close();
		} catch (IOException e) {
			Log.e("vpn", e.toString() + "\n" + Log.getStackTraceString(e));
		}
	}

	private void showErrorNotification(String message) {
	}

	/**
	 * The service goes foreground and the SOCKS5 endpoint is configured before the native loop is
	 * started on the tun fd.
	 */
	private void startVpn() {
		if (vpnp == null) {
			Log.e("vpn", "null pointer exception");
			// stop() also calls stopSelf, yet setup is still retried once here; a second null
			// calls stop() again.
			stop();
			vpnp = setupVPN();
		}
		if (vpnp == null) {
			Log.e("vpn", "null pointer exception1");
			stop();
		} else {
			startForeground(8, notif());
			socks5(myGate, socks_port, "", "");
			start(vpnp.getFd(), false, 0);
			starting = true;
		}
	}

	/**
	 * Shared teardown for onRevoke, startVpn and the STOP message (which runs it on the NetShare
	 * thread): leave foreground, stop native, close the descriptor, then stopSelf.
	 */
	private void stop() {
		if (starting) {
			stopForeground(true);
			starting = false;
		}
		if (vpnp != null) {
			stopNative(vpnp, true);
			stopVPN(vpnp);
			vpnp = null;
		}
		stopSelf();
	}

	String getHint(int res) {
		return getResources().getString(res);
	}

	@Override
	public void onRevoke() {
		stop();
		Log.i("vpn", "revoke");
		super.onRevoke();
	}

	private NotificationManager notificationManager;
	Map<Integer, String> uidMap = new HashMap<Integer, String>();

	public class UsageHandler extends Handler {
		protected static final int STOP = 0;
		private static final int USAGE = 2;

		public UsageHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Adds the deltas to cumulative counters in a preference file named after the package and
		 * adds their sum to rate in "log". Example: stored sent 100 and received 50 with deltas 10
		 * and 5 give 110, 55 and rate plus 15. The three applies are separate; if one throws, the
		 * package's file is cleared.
		 */
		private void updateUsage(String packageName, long sent, long recieved) {

			SharedPreferences prefs = getSharedPreferences(packageName, get);

			long sentStored = prefs.getLong("data_sent", 0);
			long recStored = prefs.getLong("data_received", 0);
			SharedPreferences logPrefs = getSharedPreferences("log", get);
			long rate = logPrefs.getLong("rate", 0);
			long t = sent + recieved;
			try {
				prefs.edit().putLong("data_received",
						recStored + recieved).apply();
				prefs.edit().putLong("data_sent", sentStored + sent)
						.apply();
				logPrefs.edit().putLong("rate", rate + t).apply();
			} catch (Exception e) {
				prefs.edit().clear().apply();
				Log.e("dialog", "double", e);
			}
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == USAGE) {
				Usage u = (Usage) msg.obj;
				updateUsage(u.SAddr, u.Sent, u.Received);
				Log.i("log", u.SAddr + ":" + u.Sent + "-" + u.DAddr + ":"
						+ u.DPort);
				// DNS flows (port 53) are counted but not logged; the record string is both key
				// and value and carries a millisecond timestamp, so each flow adds a new entry.
				if (u.DPort != 53) {
					SharedPreferences prefs = getSharedPreferences(
							Constant.getLog(u.SAddr), get);
					String s = u.SAddr + ":" + u.DPort + "," + u.DAddr + "," + new Date().getTime()
							+ "," + u.Sent + "," + u.Received + ",";
					prefs.edit().putString(s, s).apply();
				}
				// Stores each package's last activity as elapsedRealtime, which restarts from zero
				// after a reboot.
				SharedPreferences prefs = getSharedPreferences("time_sort", get);
				prefs.edit().putLong(u.SAddr, SystemClock.elapsedRealtime()).apply();
			} else if (msg.what == STOP) {
				stop();
			}
		}
	}

	private volatile UsageHandler uhandler;

	/**
	 * Returns whether the packet's app is allowed by "device.allowed"; an unknown uid is looked up
	 * under the key "" and, like any missing key, defaults to true.
	 */
	public boolean log(kha.prog.mikrotik.Packet packet) {
		SharedPreferences pfs = getSharedPreferences("device.allowed", get);
		String pack = "";
		if (uidMap.containsKey(packet.uid)) {
			pack = uidMap.get(packet.uid);
		}
		return pfs.getBoolean(pack, true);
	}

	public void accountUsage(Usage u) {
		Log.i("log usage", u.SAddr + ":" + u.Sent + "-" + u.DAddr + ":"
				+ u.DPort);
		Message msg = new Message();
		// SAddr is overwritten with the package for u.Uid, so the log line above still shows the
		// old value; records whose uid is not in uidMap are dropped.
		u.SAddr = uidMap.get(u.Uid);
		msg.what = UsageHandler.USAGE;
		msg.obj = u;
		if (u.SAddr != null) {
			uhandler.sendMessage(msg);
		}
	}

	/**
	 * Both the exit and error paths only log and stop the service; the teardown itself runs in
	 * onDestroy.
	 */
	public void nativeExit(String reason) {
		Log.i("service nativ exit", reason);
		stopSelf();
	}

	public void nativError(String reason) {
		Log.i("service native error", reason);
		stopSelf();
	}

	private ConcurrentLinkedQueue<ByteBuffer> Net_vpn = new ConcurrentLinkedQueue<ByteBuffer>();

	public native void start(int fd, boolean verbose,
			int sdk);

	public native void stop(int fd, boolean clear);

	public native void init();
	
	public native void socks5(String address, int port, String userName, String password);
	
	public native void done();

	public native int get(int size, int traffic, String name, int read);
}
