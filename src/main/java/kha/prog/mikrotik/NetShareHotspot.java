/*
 * Starts a Wi-Fi Direct group to act as a hotspot and returns its name and passphrase to the
 * calling app, optionally starting the proxy service as well. onCreate registers receivers for
 * Wi-Fi and location-mode changes and handles the proxy-only shortcut. It then either calls
 * startHotspot at once or waits for Wi-Fi to come on. The receivers and onRequestPermissionsResult
 * call startHotspot again once a missing precondition is met, so ssid, pass and band are kept in
 * fields. A background thread makes up to four group attempts; success broadcasts "started", and
 * failures go through finishWithFail, which broadcasts "start_failed".
 */
package kha.prog.mikrotik;

import p2pcompat.P2pConfigBuilderFactory;
import p2pcompat.P2pInitializer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import h.PermissionHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Build.VERSION.SDK_INT;

public class NetShareHotspot extends Activity {

    private TextView textView;
    private String ssid;
    private String pass;
    /**
     * Resumes the start only when onCreate set wifi_waiting; clearing the flag before starting
     * keeps a repeated ENABLED broadcast from launching a second attempt. finishActivity closes
     * the Wi-Fi settings panel that was opened with request code ENABLE_WIFI, if it is still
     * showing.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra reads as 0, which fails the ENABLED check below, so such a
                // broadcast is ignored.
                int extraWifiState =
                        intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                0);
                if (extraWifiState == WifiManager.WIFI_STATE_ENABLED) {
                    if (wifi_waiting){
                        wifi_waiting = false;
                        finishActivity(ENABLE_WIFI);
                        startHotspot(ssid, pass, band);
                    }
                }
            }
        }
    };
    /**
     * Passed to setGroupOperatingBand on Q and later; the launch intent overwrites it, with 0 when
     * the "band" extra is absent.
     */
    private int band = 0;
    /**
     * Both ports go into the service intent extras and into the service's static fields each time
     * the service is started.
     */
    private int proxy_port = 8283;
    private int socks5_port = 8182;
    private boolean wifi_waiting = false;
    private final static int ENABLE_WIFI = 0x16;
    /**
     * Written by the retry thread and by the group-info callback on the main looper; volatile so
     * the loop sees the callback's true and stops retrying.
     */
    private volatile boolean CREATED = false;

    /**
     * Either path requests with code 23, so the answer lands in onRequestPermissionsResult, which
     * retries startHotspot on a grant.
     */
    private void askPermissionForBackgroundUsage() {
        boolean shouldShowRational = PermissionHelper.shouldShowRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        if (shouldShowRational) {
            new AlertDialog
                    .Builder(this)
                    .setTitle("Permission Needed!")
                    .setMessage("To start NetShare Wi-Fi hotspot automatically from background next time NetShare needs \"Background Location Permission\"\nPlease tap \"Allow all time in the next screen\"")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 23);
                    })
                    .create()
                    .show();
        } else {
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 23);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setDialogTheme(this);
        setContentView(R.layout.activity_progress_bar);
        // Keeps the progress dialog from being dismissed by a touch outside while the group is
        // being set up.
        setFinishOnTouchOutside(false);
        textView = findViewById(R.id.textView);
        textView.setText(R.string.starting);

        WifiManager wifiManager
                = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // From API 34 a runtime receiver must declare an export flag; both receivers listen for
        // system broadcasts.
        if (SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), RECEIVER_EXPORTED);
            registerReceiver(gpsSwitchStateReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION), RECEIVER_EXPORTED);
        } else {
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            registerReceiver(gpsSwitchStateReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }

        String caller = "com.mgears.mgservice.md";
        if (getIntent().hasExtra("package_id")) {
            caller = getIntent().getStringExtra("package_id");
        }
        // Stored on every launch, including a null value when the extra is absent.
        getSharedPreferences("mainShared", 0).edit().putString("security_key", getIntent().getStringExtra("security_key")).apply();

        // Proxy-only launches start the service with the ports and finish without touching Wi-Fi
        // or creating a group; from O a foreground start is used.
        if (getIntent().hasExtra("proxy_only")) {
            Intent proxy_only = new Intent(this, service.class);
            proxy_only.putExtra("caller", caller);
            proxy_only.putExtra("proxy_port", proxy_port);
            proxy_only.putExtra("socks5_port", socks5_port);
            service.proxy_port = proxy_port;
            service.socks5_port = socks5_port;
            if (SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(proxy_only);
            else startService(proxy_only);
            finish();
            return;
        }

        Intent intent = getIntent();
        // A launch from the tile stops StartHotspotService before this activity does its own
        // start.
        if (getIntent().hasExtra("tile_service")) {
            stopService(new Intent(this, StartHotspotService.class));
        }

        // A running service means a group may already exist; stopHotspot stops the service and
        // removes that group so the new one starts fresh.
        if(service.isRunning()) stopHotspot();
        // if is vpn we can't start hotspot
        if(vpn.isRunning()){
            finishWithFail("Cannot start hotspot while NetShare is connected.");
            return;
        }
        // Null ssid or pass are replaced with defaults later in getNetworkConfig.
        ssid = intent.getStringExtra("ssid");
        pass = intent.getStringExtra("pass");
        band = intent.getIntExtra("band", 0);

        // With Wi-Fi off, wifi_waiting hands the start to wifiReceiver. Below Q the app switches
        // Wi-Fi on itself; from Q the user is shown the Wi-Fi panel instead, and completion is
        // detected by the broadcast, not by an activity result.
        if (wifiManager.isWifiEnabled()) {
            startHotspot(ssid, pass, band);
        } else {
            wifi_waiting = true;
            textView.setText(R.string.wifi);
            if(SDK_INT < Build.VERSION_CODES.Q) {
                wifiManager.setWifiEnabled(true);
            }else{
                Intent panel = new Intent(Settings.Panel.ACTION_WIFI);
                startActivityForResult(panel,ENABLE_WIFI);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate on every path, including the proxy-only one
        // that finishes early.
        unregisterReceiver(wifiReceiver);
        unregisterReceiver(gpsSwitchStateReceiver);
    }


    /**
     * Called from onCreate, both receivers and the permission result. It returns without failing
     * when permission or Wi-Fi is missing, relying on those callbacks to call it again.
     */
    private void startHotspot(String ssid, String pass, int band) {
        textView.setText(getString(R.string.starting));

        WifiP2pManager manager = (WifiP2pManager) getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);

        Channel channel = manager.initialize(this, getMainLooper(), null);

        WifiManager wifiManager
                = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // False means a dialog, permission request or settings screen is pending and will call
        // back here.
        if(!getLocationPermission(23)) return;

        // Wi-Fi can be off here when this is reached from a permission or location callback, so it
        // is checked again before any group call.
        if (!wifiManager.isWifiEnabled()) {
            if (SDK_INT < Build.VERSION_CODES.Q) {
                wifiManager.setWifiEnabled(true);
                return;
            }else{
                Intent panel = new Intent(Settings.Panel.ACTION_WIFI);
                startActivityForResult(panel, ENABLE_WIFI);
                return;
            }
        } else {
            WidgetReceiver.BUSY = true;
        }
        // Set only by the group-info callback; the thread reads it after the loop to decide
        // whether to report failure.
        AtomicBoolean SUCCESS = new AtomicBoolean(false);
        new Thread(() -> {
            CREATED = false;
            // Each pass calls createGroup, then requestGroupInfo, then sleeps 1 s; the check at
            // the top breaks once a callback set CREATED during the sleep. If the first query
            // succeeds, the second pass breaks; if none succeeds, the loop ends after four passes,
            // about 4 s, and reports failure.
            for (int attempt = 0; attempt < 4; attempt++) {
                WidgetReceiver.BUSY = true;
                if (CREATED) break;
                if (SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later a custom config sets name, passphrase and band; when it
                    // cannot be built, createGroup without a config lets the system choose the
                    // credentials.
                    if (getNetworkConfig(ssid, pass, band) != null) {
                        manager.createGroup(channel, getNetworkConfig(ssid, pass, band), null);
                    } else {
                        manager.createGroup(channel, null);
                    }


                } else {
                    manager.createGroup(channel, null);
                }

                // The callback runs on the main looper because the channel was initialized with
                // it. Only a group this device owns counts; a null group or client role leaves the
                // loop to retry.
                manager.requestGroupInfo(channel, p2pGroup -> {

                    SharedPreferences prefs = getSharedPreferences("mainShared", 0);

                    if (p2pGroup != null) {
                        if (p2pGroup.isGroupOwner()) {
                            
                            
                            SUCCESS.set(true);
                            // Writes "all" = true into a second preference file each time a group
                            // is confirmed.
                            SharedPreferences prefs2 = NetShareHotspot.this.getSharedPreferences("kha.prog.mikrotik.pro_pref", 0);
                            prefs2.edit().putBoolean("all", true).apply();
                            prefs.edit().putString("network_name", p2pGroup.getNetworkName()).apply();
                            prefs.edit().putString("network_pass", p2pGroup.getPassphrase()).apply();

                            String caller = "com.mgears.mgservice.md";
                            if (getIntent().hasExtra("package_id")) {
                                caller = getIntent().getStringExtra("package_id");
                            }

                            // The "hotspot_only" extra skips starting the proxy service; the group
                            // is still reported.
                            if(!getIntent().hasExtra("hotspot_only")) {
                                Intent i = new Intent(this, service.class);
                                i.putExtra("caller", caller);
                                i.putExtra("proxy_port", proxy_port);
                                i.putExtra("socks5_port", socks5_port);
                                service.proxy_port = proxy_port;
                                service.socks5_port = socks5_port;
                                if (SDK_INT >= Build.VERSION_CODES.O)
                                    startForegroundService(i);
                                else startService(i);
                            }

                            // Setting CREATED stops further attempts, and BUSY is released before
                            // reporting.
                            CREATED = true;
                            WidgetReceiver.BUSY = false;
                            // Hands the group credentials to P2pDnsHelper.startRegistration on a
                            // fresh channel.
                            wps(p2pGroup.getNetworkName(), p2pGroup.getPassphrase());
                            // For network "DIRECT-GO-Home" and passphrase "abc12345" the result
                            // data becomes "DIRECT-GO-Home:abc12345".
                            String data = p2pGroup.getNetworkName() + ":" + p2pGroup.getPassphrase();
                            Intent result = new Intent();
                            result.putExtra("ssid", p2pGroup.getNetworkName());
                            result.putExtra("pass", p2pGroup.getPassphrase());
                            if(SDK_INT>=Build.VERSION_CODES.Q)
                                result.putExtra("freq",p2pGroup.getFrequency());
                            result.setData(Uri.parse(data));
                            setResult(RESULT_OK, result);

                            // Limited to the caller's package; carries ssid, pass, freq on Q and
                            // later, and status "started".
                            Intent statusIntent = new Intent("mgears.netshare.status");
                            statusIntent.setPackage(caller);
                            statusIntent.putExtras(result.getExtras());
                            statusIntent.putExtras(result);
                            statusIntent.putExtra("status", "started");
                            sendBroadcast(statusIntent);

                            finish();
                        }
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Reached only after all four passes ended without an owner group; the failure is
            // reported from this background thread.
            if (!SUCCESS.get()) {
                WidgetReceiver.BUSY = false;
                finishWithFail("Unknown");
            }

        }).start();
    }

    /**
     * Set by locationEnabled when it opens the location settings; the receiver below starts only
     * while it is true.
     */
    boolean waiting_gps = false;
    /**
     * Up to Q the state comes from the GPS and network providers; later it comes from the
     * broadcast extra. It closes the screen opened with request code 44 and resumes the start.
     */
    private final BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
                boolean gpsIsOn;
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (SDK_INT <= Build.VERSION_CODES.Q) {
                    gpsIsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }else {
                    gpsIsOn = intent.getBooleanExtra(LocationManager.EXTRA_LOCATION_ENABLED, false);
                }
                if (gpsIsOn && waiting_gps) {
                    waiting_gps = false;
                    finishActivity(44);
                    startHotspot(ssid, pass, band);
                }
            }
        }
    };

    /**
     * Checked only from Q up to but not including TIRAMISU; other levels return true. When
     * location is off it opens the settings, sets waiting_gps, and returns the still-false state
     * so startHotspot stops and waits for the receiver.
     */
    private boolean locationEnabled() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.TIRAMISU && sdk >= Build.VERSION_CODES.Q) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isLocationEnabled()) {
                Toast.makeText(this, "Enable location service", Toast.LENGTH_SHORT).show();
                try {
                    Intent turnOnGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(turnOnGPS, 44);
                    waiting_gps = true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return locationManager.isLocationEnabled();
        }
        return true;
    }

    /**
     * Below Q no runtime check is needed. On TIRAMISU and later only NEARBY_WIFI_DEVICES is
     * checked, though the request also asks for notifications. From Q to below TIRAMISU fine
     * location is required, and from R also background location; the location service state is
     * then checked. Every false return leaves a pending prompt that calls back.
     */
    private boolean getLocationPermission(int code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;

        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.NEARBY_WIFI_DEVICES,Manifest.permission.POST_NOTIFICATIONS};
            if (this.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }else {
                requestPermissions(permissions, code);
                return false;
            }
        } else {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (SDK_INT < Build.VERSION_CODES.R) {
                    return locationEnabled();
                } else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    return locationEnabled();
                } else {
                    askPermissionForBackgroundUsage();
                }
            } else {
                // Cancelling the explanation fails the start; OK requests the permission with the
                // given code.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_location)
                        .setNegativeButton(android.R.string.cancel, (d, w) -> finishWithFail("User did not granted location permission"))
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            requestPermissions(permissions, code);
                        })
                        .create()
                        .show();
                return false;
            }
        }
        return false;
    }

    /**
     * Stops the service and removes the current group through a new channel, with no completion
     * listener.
     */
    private void stopHotspot() {
        stopService(new Intent(this, service.class));
        WifiP2pManager manager = (WifiP2pManager) getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        Channel channel = manager.initialize(this, getMainLooper(), null);
        manager.removeGroup(channel,null);
    }

    /**
     * The same intent serves as the activity result and as the broadcast to the caller's package,
     * with the reason stored under both "msg" and "error".
     */
    private void finishWithFail(final String reason) {
        String caller = "com.mgears.mgservice.md";
        if (getIntent().hasExtra("package_id")) {
            caller = getIntent().getStringExtra("package_id");
        }

        Intent statusIntent = new Intent("mgears.netshare.status");
        statusIntent.putExtra("msg",reason);
        statusIntent.putExtra("status", "start_failed");
        statusIntent.putExtra("error", reason);
        statusIntent.setPackage(caller);
        setResult(RESULT_CANCELED, statusIntent);
        sendBroadcast(statusIntent);
        finish();
    }

    public final void wps(String ssid, String password) {
        WifiP2pManager wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pManager.Channel channel = wifiP2pManager.initialize(this, getMainLooper(), null);
        P2pDnsHelper.startRegistration(ssid, password, true, wifiP2pManager, channel, null);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private WifiP2pConfig getNetworkConfig(String ssid, String password, int band) {
        try {
            if(ssid==null) ssid = "Examplenet";
            if(password==null) password = Util.randomPassphrase();
            P2pInitializer.initialize();
            WifiP2pConfig.Builder builder = P2pConfigBuilderFactory.createBuilder();
            builder.setGroupOperatingBand(band);
            builder.setNetworkName("DIRECT-GO-" + ssid);
            builder.setPassphrase(password);
            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("NetShareHotspot",String.valueOf(e.getLocalizedMessage()));
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 23 comes from both the location and background-location requests, and only the
        // first result is checked. On TIRAMISU and later that first result is NEARBY_WIFI_DEVICES.
        // A grant reruns startHotspot, which checks every precondition again.
        if (requestCode == 23) {
            finishActivity(23);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startHotspot(ssid,pass,band);
            } else {
                Toast.makeText(this, "Require location permission", Toast.LENGTH_SHORT).show();
                finishWithFail("User did not granted location permission");
            }
        }
    }
}
