package kha.prog.minid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kha.prog.mikrotik.Constant;
import kha.prog.mikrotik.R;
import kha.prog.mikrotik.Usage;
import kha.prog.proxy.AlbetorProxyServer;
import kha.prog.proxy.Util;

import socks.ProxyServer;
import socks.server.ServerAuthenticatorNone;

public class service extends Service {

	private NotificationManager notificationManager;
	private AlbetorProxyServer proxy = null;
	private ServerSocket socks5 = null;
	private static boolean isRunning = false;
	private static final String TAG = "NetShareService";
	private static int notificationId = R.drawable.b;
	public static ArrayList<String> IP_Nj = new ArrayList<String>();
	static boolean started = false;
	public static boolean wps = false;
	public static int proxy_port = 8282, socks5_port = 8181;
	public static String startedBy;
	static PowerManager.WakeLock wlInstance;
	/*
	 * Stops the service on the broadcast AlarmRec sends, and starts WPS on the package's ".wps"
	 * broadcast.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (STOP.equals(intent.getAction()))
				stopSelf();
			else
				wps();
		}
	};
	public static final String STOP = "kha.prog.mikrotik.service.stop";
	volatile boolean sock = false;
	/*
	 * methodPrefix and methodSuffix are joined to look up the WPS method
	 * of WifiP2pManager by reflection.
	 */
	private String methodPrefix = "start", methodSuffix = "Wps",
			separator = "_";
	private String persistentTag = "Persistent";
	private String groupTag = "Group";
	Timer timer = null;
	
	private DatagramChannel channel = null;

	private void doStop() {
		if (proxy != null && proxy.isRunning()) {
			Log.d(TAG, "stopping");
			proxy.stop();
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
			Toast.makeText(this, getResources().getString(R.string.stop_group),
					Toast.LENGTH_SHORT).show();
		}
		if (socks5 != null)
			try {
				socks5.close();
			} catch (IOException e) {
			}
		if (pool != null) {
			pool.shutdownNow();
			pool = null;
		}
		stopService(new Intent(service.this, service.class));
	}

	public static boolean isRunning() {
		return isRunning;
	}

	@SuppressLint("NewApi")
	private Notification notif() {
		Notification not;
		Intent intent = new Intent(this, kha.prog.mikrotik.Pro.class);
		intent.putExtra("num", 4);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setContentTitle("NetShare");
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setContentText("Internet Share is Active");
		notificationBuilder.setSmallIcon(R.drawable.b);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			not = notificationBuilder.build();
		else
			not = notificationBuilder.getNotification();
		return not;
	}

	public static native void pcap(String dev, int mtu, int datalink);

	public static void setRunning(boolean isRunning) {
		service.isRunning = isRunning;
	}

	@SuppressLint("NewApi")
	private void showErrorNotification(String error) {
		PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(
				this, kha.prog.mikrotik.Pro.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.b)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("known error").setContentIntent(pending)
				.setOngoing(false).setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notificationManager.notify(4, builder.build());
		else
			notificationManager.notify(4, builder.getNotification());
		stopSelf();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showUpdateNotification(String text, String url) {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
				PendingIntent.FLAG_UPDATE_CURRENT);
		TypedValue typedval = new TypedValue();
		Notification.Builder b = new Notification.Builder(this);
		b.setSmallIcon(R.drawable.b).setContentTitle("Net Share")
				.setContentText("new update available");

		b.setContentIntent(contentIntent).setContentIntent(contentIntent)
				.setOngoing(false).setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notificationManager.notify(4, b.build());
		else
			notificationManager.notify(4, b.getNotification());
	}

	private void startRegistration() {
	}

	private void stopNative(ParcelFileDescriptor pfd, boolean vpn) {
		try {
			stop(pfd.getFd(), vpn);
		} catch (Throwable e) {
			Log.e("vpn",
					e.toString() + "\n" + Log.getStackTraceString(e));
			stop(-1, vpn);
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

	ExecutorService pool;

	private void updateProxy(boolean enable) {
		SharedPreferences block = getSharedPreferences(Constant.getBlock(""),
				Context.MODE_PRIVATE);
		SharedPreferences log = getSharedPreferences(Constant.getLog(""),
				Context.MODE_PRIVATE);
		boolean pro = true;
		SharedPreferences proSharedPreferences = getSharedPreferences(
				"pro_pref", MODE_PRIVATE);
		if (proSharedPreferences.getBoolean("any", false)) {
			pro = false;
		}
		if (!enable) {
			doStop();
		} else {
			if (pool == null)
				pool = Executors.newCachedThreadPool();
			if (proxy == null) {
				proxy = new AlbetorProxyServer(Integer
						.valueOf(PreferenceManager.getDefaultSharedPreferences(
								this).getString("port", String.valueOf(proxy_port))), log, block,
						pro);
				if (PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("hide", false))
					proxy.setUserAgent(System.getProperty("http.agent")
							.replace("Dalvik", "Mozilla"));
				proxy.setPort(Integer.valueOf(PreferenceManager
						.getDefaultSharedPreferences(this).getString("port",
								String.valueOf(proxy_port))));

			}
			if (!proxy.isRunning()) {
				try {
					proxy.start();
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT)
							.show();

					Log.e(TAG, "", e);
					proxy.stop();
					proxy = null;
				}
				final ServerAuthenticatorNone auth = new ServerAuthenticatorNone();
				try {
					final boolean pro2 = pro;
					// SOCKS server on socks5_port, one thread per client
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								socks5 = new ServerSocket(socks5_port);
								while (true) {
									Socket client = socks5.accept();
									final String ra = client.getInetAddress()
											.getHostAddress();

									new Thread(new ProxyServer(auth, client,
											log, block, pro2)).start();
								}

							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("and", "err", e);
				}

			}
		}
	}

	public void accountUsage(Usage u) {
		String[] ip = u.SAddr.split("\\.");

		u.SAddr = ip[0] + "." + ip[1] + ".49." + ip[3];
		Log.i("log usage", u.SAddr + ":" + u.Sent + "-" + u.DAddr + ":"
				+ u.DPort);

	}

	public native void done();

	String getHint(int i) {
		return getResources().getString(i);
	}

	public native void init();

	public boolean log(kha.prog.mikrotik.Packet p) {
		if (p.protocol != 17) {
			String[] ip = p.saddr.split("\\.");

			p.saddr = ip[0] + "." + ip[1] + ".49." + ip[3];
			Log.i("log access", p.saddr + ":" + p.sport + "-" + p.daddr + ":"
					+ p.dport);
			SharedPreferences devicePrefs = getSharedPreferences(p.saddr,
					kha.prog.mikrotik.vpn.get);
			if (devicePrefs.getBoolean("limit", false)
					&& devicePrefs.getLong("device_bandwidth", 0) == 0)
				return false;
			if (devicePrefs.getBoolean("device.allowed", true) == false)
				return false;
			SharedPreferences blockPrefs = getSharedPreferences(Constant.getBlock(p.saddr),
					kha.prog.mikrotik.vpn.get);
			if (blockPrefs.getBoolean(p.daddr, true) == false)
				return false;
		}
		return true;
	}

	public void nativError(String error) {
		Log.i("service native error", error);
		showErrorNotification(error);
	}

	public void nativeExit(String error) {
		Log.i("service nativ exit", error);
		if (error != null) {
			showErrorNotification(error);
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putBoolean(
							"enabled",
							false)
					.apply();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		start();
		updateProxy(true);
		SharedPreferences proSharedPreferences = getSharedPreferences(
				"pro_pref", MODE_PRIVATE);
		boolean pro = proSharedPreferences.getBoolean("any", false);

		final long r = getSharedPreferences(Constant.getBlock(""),
				Context.MODE_PRIVATE).getLong("rate", 0);
		if (!pro && r > 0) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						int time;
						time = r > 50 * 1024 * 1024 ? 20
								: (r > 25 * 1024 * 1024 ? 25 : 30);
						Thread.sleep(time * 60 * 1000);
						WifiP2pManager mManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
						WifiP2pManager.Channel mChannel = mManager.initialize(
								service.this, getMainLooper(), null);
						mManager.removeGroup(mChannel, null);
						stopSelf();
					} catch (InterruptedException e) {
					}
				}
			});
			t.start();
		}
		IntentFilter filter = new IntentFilter(getPackageName() + ".wps");
		filter.addAction(STOP);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		stop();
		unregisterReceiver(receiver);

		if (timer != null)
			timer.cancel();

		wps = false;

		updateProxy(false);
		stopForeground(true);

		notificationManager.cancel(4);
		getSharedPreferences(Constant.getLog(""),
				kha.prog.mikrotik.vpn.get).edit().clear().apply();
		sendBroadcast(new Intent("devices"));
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	public boolean protect(int socket) {
		return true;
	}

	public void start() {
		setRunning(true);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			init();
		} catch (UnsatisfiedLinkError e) {
			Util.get(this);
			init();
		}

		try {
			channel = DatagramChannel.open();
			channel.socket().bind(new InetSocketAddress(6000));
			tunDescriptor = ParcelFileDescriptor.fromDatagramSocket(channel
					.socket());
		} catch (IOException ex) {
			ex.printStackTrace();
			stopSelf();
			return;
		}

		// native start
		start(tunDescriptor.getFd(), false, 0);

		startForeground(4, notif());
		Log.e("service", "start");
	}

	public native void start(int tun, boolean fwd, int loglevel);

	public void stop() {
		try {
			if (tunDescriptor != null) {
				stopNative(tunDescriptor, true);
				stopVPN(tunDescriptor);
				tunDescriptor = null;
			}
		} catch (Throwable e) {
			Log.e("service", e.toString() + "\n" + Log.getStackTraceString(e));
		}
		isRunning = false;
		done();

		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		channel = null;
		isRunning = false;
		getSharedPreferences("mainShared", kha.prog.mikrotik.vpn.get)
				.edit()
				.putString("maximum_balace",
						getHint(R.string.start_hint))
				.commit();
		getSharedPreferences("mainShared", kha.prog.mikrotik.vpn.get).edit()
				.putBoolean("server_stat", false).commit();
		setRunning(false);
	}

	public native void stop(int tun, boolean clean);

	private ParcelFileDescriptor tunDescriptor = null;

	public native void vpn(String str, int maxrate);

	public final void wps() {
		if (wps) {
			return;
		}
		WifiP2pManager mManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
		WifiP2pManager.Channel mChannel = mManager.initialize(this,
				this.getMainLooper(), null);
		String methodName = methodPrefix.concat(methodSuffix);
		Method method = null;

		try { // first try the signature taking an ActionListener
			method = mManager.getClass().getMethod(
					methodName,
					new Class[] { WifiP2pManager.Channel.class, WpsInfo.class,
							WifiP2pManager.ActionListener.class });
		} catch (Exception e1) {
			try { // otherwise look for the nested listener interface
				Class<?> wpsListenerClass = Class
						.forName("android.net.wifi.p2p.WifiP2pManager$" + methodSuffix + "P2pListener");
				method = mManager.getClass().getMethod(
						methodName,
						new Class[] { WifiP2pManager.Channel.class,
								WpsInfo.class, wpsListenerClass });
			} catch (Exception e2) {
			}
		}
		try {
			WpsInfo wpsConfig = new WpsInfo();
			wpsConfig.setup = WpsInfo.PBC;

			method.invoke(mManager, mChannel, wpsConfig, null);
			// WPS stays marked active for two minutes
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					service.wps = false;
					sendBroadcast(new Intent("devices"));
				}
			}, 120000);
			wps = true;
			sendBroadcast(new Intent("devices"));
		} catch (Exception e3) {
		}
	}

	class hint extends AsyncTask<String, Object, String> {

		@Override
		protected String doInBackground(String... params) {

			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(service.this, result, Toast.LENGTH_SHORT)
					.show();
		}
	}
}
