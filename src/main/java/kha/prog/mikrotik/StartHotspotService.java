/*
 * Starts a Wi-Fi Direct hotspot on request from a caller package given in the `package_id` extra,
 * without any UI. `onStartCommand` goes foreground, then handles turn-off, proxy-only and restart
 * requests and checks permission and Wi-Fi. `startHotspot` then runs the same four-attempt,
 * one-second group loop as the activity. When this device becomes group owner, it starts the proxy
 * `service` unless `hotspot_only` is set, passes the credentials to `wps`, broadcasts a "started"
 * status with name, passphrase and frequency to the caller, and stops itself. Failures send a
 * `start_failed` broadcast through `finishWithFail`, or with `stick` set they leave a tap-to-start
 * notification.
 */
package kha.prog.mikrotik;

import p2pcompat.P2pConfigBuilderFactory;
import p2pcompat.P2pInitializer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import h.NotificationBuilders;

import java.util.concurrent.atomic.AtomicBoolean;

public class StartHotspotService extends Service {
    /**
     * Resumes with the ssid, pass and band stored by the last `onStartCommand`, and only while
     * `wifi_waiting` is set.
     */
    BroadcastReceiver wifiReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
                if(state==WifiManager.WIFI_STATE_ENABLED&& wifi_waiting ){
                    wifi_waiting = false;
                    startHotspot(ssid,pass,band);
                }
            }

        }
    };


    private String ssid;
    private String pass;
    /**
     * Taken from each start intent, saved to "mainShared" and put into the notification's tap
     * intent.
     */
    private String security_key = "";
    private boolean wifi_waiting = false;
    private int band = 0;
    /**
     * Null means the fixed default package receives the status broadcasts.
     */
    private String caller = null;
    /**
     * When set, a permission or Wi-Fi problem updates the notification instead of failing and
     * stopping.
     */
    private boolean stick = false;
    private boolean hotspot_only ;
    /**
     * Volatile because the main-looper group callback sets it while the worker thread polls it.
     */
    private volatile boolean CREATED = false;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return  null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 34) {
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), RECEIVER_EXPORTED);
        } else {
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
    }

    /**
     * Same status broadcast as the activity's version, but with no toast or result; the service
     * then stops itself.
     */
    private void finishWithFail(String msg) {
        Intent intent = new Intent("mgears.netshare.status");
        intent.putExtra("msg", msg);
        String caller = this.caller;
        if (caller == null)
            caller = "com.mgears.mgservice.md";
        intent.putExtra("status", "start_failed");
        intent.putExtra("error", msg);
        intent.setPackage(caller);
        sendBroadcast(intent);
        stopSelf();
    }


    /**
     * A service cannot ask for permissions, so this only reports: `NEARBY_WIFI_DEVICES` on API
     * 33+, fine location on API 29, background location on API 30–32, and nothing below 29.
     */
    private boolean getLocationPermission(int permissionRequestCode) {
        if (Build.VERSION.SDK_INT < 29) return true;
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else if (checkSelfPermission(
                Build.VERSION.SDK_INT==29?Manifest.permission.ACCESS_FINE_LOCATION:Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null ssid becomes "Go-Hotspot" and a null pass a random passphrase; the name is prefixed
     * "DIRECT-", so "Shop" becomes "DIRECT-Shop". Exceptions are logged and null is returned,
     * which makes the caller use default group settings.
     */
    private WifiP2pConfig getNetworkConfig(String ssid, String pass, int networkBand) {
        try {
            if(ssid==null)
                ssid = "Go-Hotspot";
            String networkName = ssid;
            String networkPass = pass == null ? Util.randomPassphrase() : pass;
            P2pInitializer.initialize();
            WifiP2pConfig.Builder configBuilder = P2pConfigBuilderFactory.createBuilder();
            configBuilder.setGroupOperatingBand(networkBand);
            configBuilder.setNetworkName("DIRECT-" + networkName);
            configBuilder.setPassphrase(networkPass);
            return configBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("NetShareHotspot",String.valueOf(e.getLocalizedMessage()));
        }
        return null;
    }

    /**
     * Tapping opens `NetShareHotspot` with the key, the caller and `tile_service`. The cancel
     * action starts this service again with "off". Request code 0 with `FLAG_UPDATE_CURRENT` makes
     * every rebuild replace the extras of the same pending intents.
     */
    private Notification notif(String msg){
        Intent resultIntent = new Intent(this, NetShareHotspot.class);
        resultIntent.putExtra("security_key",security_key);
        resultIntent.putExtra("package_id",caller);
        resultIntent.putExtra("tile_service",true);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = NotificationBuilders.create(this, "foreground");
        } else
            notification = new Notification.Builder(this);
        notification.setContentIntent(resultPendingIntent);
        notification.setContentText(msg);
        notification.setSmallIcon(R.drawable.b);
        notification.setAutoCancel(false);
        notification.setOngoing(true);
        Intent offIntent = new Intent(this, StartHotspotService.class);
        offIntent.putExtra("off", true);
        PendingIntent turnoffIntent = PendingIntent.getService(this, 0, offIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notification.addAction(new Notification.Action.Builder(R.drawable.b, getString(android.R.string.cancel), turnoffIntent).build());
        return notification.build();
    }

    private void startHotspot(String ssid, String pass, int band){
        // Uses id 1, the foreground notification id, so the text replaces the running
        // notification.
        notificationManager.notify(1, notif(getString(R.string.starting)));
        WifiP2pManager mWifiP2pManager = (WifiP2pManager) getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pManager.Channel mChannel = mWifiP2pManager.initialize(this, getMainLooper(), null);
        WidgetReceiver.BUSY = true;
        AtomicBoolean groupStarted = new AtomicBoolean(false);
        StartHotspotService service = this;
        new Thread(() -> {
            service.CREATED = false;
            for (int i = 0; i < 4; i++) {
                WidgetReceiver.BUSY = true;
                if (service.CREATED)
                    break;
                if (Build.VERSION.SDK_INT >= 29&&service.getNetworkConfig(ssid,pass,band)!=null ) {
                    mWifiP2pManager.createGroup(mChannel, service.getNetworkConfig(ssid,pass,band),
                            null);
                } else {
                    mWifiP2pManager.createGroup(mChannel, null);
                }
                mWifiP2pManager.requestGroupInfo(mChannel, group -> {
                    SharedPreferences mPrefs = service.getSharedPreferences("mainShared", 0);
                    if (group != null) {
                        if (group.isGroupOwner()) {
                            groupStarted.set(true);
                            // Also writes `all` = true into the "kha.prog.mikrotik.pro_pref"
                            // preferences before recording the group credentials.
                            service.getSharedPreferences("kha.prog.mikrotik.pro_pref",0).edit().putBoolean("all",true).apply();
                            mPrefs.edit().putString("network_name", group.getNetworkName()).apply();
                            mPrefs.edit().putString("network_pass", group.getPassphrase()).apply();
                            String caller = service.caller == null ? "com.mgears.mgservice.md" : service.caller;
                            // `hotspot_only` requests skip the proxy; otherwise it gets ports
                            // 8283/8182 both as extras and in the static fields.
                            if (!hotspot_only) {
                                Intent proxyIntent = new Intent(service, service.class);
                                proxyIntent.putExtra("caller", caller);
                                proxyIntent.putExtra("proxy_port", 8283);
                                proxyIntent.putExtra("socks5_port", 8182);
                                kha.prog.mikrotik.service.proxy_port = 8283;
                                kha.prog.mikrotik.service.socks5_port = 8182;
                                if (Build.VERSION.SDK_INT >= 26) {
                                    service.startForegroundService(proxyIntent);
                                } else {
                                    service.startService(proxyIntent);
                                }
                            }
                            service.CREATED = true;
                            WidgetReceiver.BUSY = false;
                            // Hands the group's name and passphrase to
                            // `P2pDnsHelper.startRegistration` on a newly initialized channel.
                            wps(group.getNetworkName(), group.getPassphrase());
                            // For example, group "DIRECT-Shop" with passphrase "pw123456" yields
                            // the data URI "DIRECT-Shop:pw123456".
                            String textData = group.getNetworkName() + ":" + group.getPassphrase();
                            Intent data = new Intent();
                            data.putExtra("ssid", group.getNetworkName());
                            data.putExtra("pass", group.getPassphrase());
                            if (Build.VERSION.SDK_INT >= 29) {
                                data.putExtra("freq", group.getFrequency());
                            }
                            data.setData(Uri.parse(textData));
                            Intent intent = new Intent("mgears.netshare.status");
                            intent.setPackage(caller);
                            intent.putExtras(data.getExtras());
                            intent.putExtras(data);
                            intent.putExtra("status", "started");
                            service.sendBroadcast(intent);

                            // Only the service stops; the group stays up until `stopHotspot`
                            // removes it.
                            service.stopSelf();
                        }
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Reached when none of the four attempts saw a group owner; `finishWithFail` is called
            // straight from the worker thread because it shows no UI.
            if (!groupStarted.get()) {
                WidgetReceiver.BUSY = false;
                service.finishWithFail("Unknown");
            }
        }).start();
    }

    public final void wps(String ssId, String password) {
        WifiP2pManager mWifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        P2pDnsHelper.startRegistration(ssId,
                password, true, mWifiP2pManager, mWifiP2pManager.initialize(this, getMainLooper(), null), null);
    }

    /**
     * Stops the proxy `service` and removes the current P2P group. It is used when a start arrives
     * while the proxy is already running.
     */
    private void stopHotspot() {
        stopService(new Intent(this, service.class));
        WifiP2pManager mWifiP2pManager = (WifiP2pManager) getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pManager.Channel mChannel = mWifiP2pManager.initialize(this, getMainLooper(), null);
        mWifiP2pManager.removeGroup(mChannel, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before anything else, even for a null intent, so every start, including one from
        // `startForegroundService`, promptly gets its foreground notification.
        startForeground(1,notif("running"));
        if (intent != null) {
            // Options are read fresh on every start command, so `hotspot_only` and `stick` do not
            // carry over.
            hotspot_only = intent.hasExtra("hotspot_only");
            stick = intent.getBooleanExtra("stick",false);
            // Sent by the notification's cancel action.
            if (intent.hasExtra("off")) {
                stopSelf();
                return START_STICKY;
            }
            WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            caller = intent.getStringExtra("package_id");
            security_key = intent.getStringExtra("security_key");
            getSharedPreferences("mainShared", 0).edit().putString("security_key", security_key).apply();
            // Unlike the activity, an already running proxy is torn down and the hotspot is
            // restarted rather than refused.
            if (service.isRunning()) {
                stopHotspot();
            }
            if (vpn.isRunning()) {
                finishWithFail("Cannot start hotspot while NetShare is connected.");
                return START_STICKY;
            }

            // `proxy_only` starts just the proxy on 8283/8182 with no group, then stops this
            // service.
            if (intent.hasExtra("proxy_only")) {
                Intent proxyIntent = new Intent(this, service.class);
                proxyIntent.putExtra("caller", intent.hasExtra("package_id") ? intent.getStringExtra("package_id") : "com.mgears.mgservice.md");
                proxyIntent.putExtra("proxy_port", 8283);
                proxyIntent.putExtra("socks5_port", 8182);
                service.proxy_port = 8283;
                service.socks5_port = 8182;
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(proxyIntent);
                } else {
                    startService(proxyIntent);
                }
                stopSelf();
                return START_STICKY;
            }
            ssid = intent.getStringExtra("ssid");
            pass = intent.getStringExtra("pass");
            int sdk = Build.VERSION.SDK_INT;
            band = intent.getIntExtra("band", 0);

            // Without permission the failure names the missing permission: nearby devices on API
            // 33+, location below that.
            if (!getLocationPermission(23)) {
                String msg = "Location permission";
                if (sdk >= 33)
                    msg = "Nearby wifi device";
                if (stick){
                     notificationManager.notify(1,notif("Tap to start NetShare Hotspot"));
                }else {
                    finishWithFail(msg + " not granted");
                }
                return START_STICKY;
            }
            if (mWifiManager.isWifiEnabled()) {
                startHotspot(ssid,pass,band);
            } else {
                // Set in both branches. Without `stick`, `finishWithFail` stops the service, and
                // `onDestroy` then unregisters the receiver.
                wifi_waiting = true;
                if (stick)
                    notificationManager.notify(1, notif(getString(R.string.wifi)));
                else
                    finishWithFail("Wi-Fi is off");
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
