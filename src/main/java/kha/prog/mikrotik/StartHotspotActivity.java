/*
 * Starts a Wi-Fi Direct group that serves as a hotspot, then launches the proxy `service` and
 * returns the group to the caller as the activity result. `onCreate` stops if `service` or `vpn`
 * is already running, then makes sure Wi-Fi is on. `startHotspot` checks the location or
 * nearby-device permission; when something is missing it returns early and is entered again from
 * `wifiReceiver`, `gpsSwitchStateReceiver` or `onRequestPermissionsResult`. Once all checks pass,
 * a worker thread tries to create the group up to four times. `wifi_waiting`, `waiting_gps`,
 * `CREATED` and the static `WidgetReceiver.BUSY` coordinate these entry points.
 */
package kha.prog.mikrotik;

import p2pcompat.P2pConfigBuilderFactory;
import p2pcompat.P2pInitializer;

import android.Manifest;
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
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import hotspotstate.HotspotInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class StartHotspotActivity extends Activity {
    /**
     * Acts only while `wifi_waiting` is set, so later Wi-Fi broadcasts cannot start a second
     * group. `finishActivity(22)` closes the Wi-Fi panel opened with request code 22.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // The fallback 0 is `WIFI_STATE_DISABLING`, so a broadcast without this extra is
                // never taken as enabled.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        0);
                if (state == WifiManager.WIFI_STATE_ENABLED && wifi_waiting) {
                    wifi_waiting = false;
                    finishActivity(22);
                    startHotspot();
                }
            }
        }
    };
    private TextView textView;
    /**
     * Set in `onCreate` when Wi-Fi is off and cleared by `wifiReceiver` before it resumes.
     */
    private boolean wifi_waiting = false;
    /**
     * Volatile because the group-info callback on the main looper sets it while the worker thread
     * reads it at the top of each attempt.
     */
    private volatile boolean CREATED = false;
    /**
     * Set by `locationEnabled` when it opens location settings; `gpsSwitchStateReceiver` clears it
     * and resumes.
     */
    boolean waiting_gps = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setDialogTheme(this);
        setContentView(R.layout.activity_progress_bar);
        textView = findViewById(R.id.textView);
        textView.setText(R.string.starting);
        setFinishOnTouchOutside(false);
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Both receivers are registered before the early returns below, so `onDestroy` can always
        // unregister both.
        if (Build.VERSION.SDK_INT >= 34) {
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), RECEIVER_EXPORTED);
            registerReceiver(gpsSwitchStateReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION), RECEIVER_EXPORTED);
        } else {
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            registerReceiver(gpsSwitchStateReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }
        // Continues only when launched with the `main_view_call` extra or when
        // `IAB.isPurchased("all", ...)` is true; otherwise it opens `ActivityPro` and closes.
        if (getIntent().hasExtra("main_view_call") || (IAB.isPurchased("all", StartHotspotActivity.this)
        )) {
            if (service.isRunning()) {
                finishWithFail("Hotspot already running");
                return;
            }
            if (vpn.isRunning()) {
                finishWithFail("Cannot start hotspot while NetShare is connected.");
                return;
            }
            // Below API 29 Wi-Fi is switched on directly; from API 29 only the settings panel
            // (request 22) can do it, and `wifiReceiver` continues once the state becomes enabled.
            if (mWifiManager.isWifiEnabled()) {
                startHotspot();
            } else {
                wifi_waiting = true;
                textView.setText(R.string.wifi);
                if (Build.VERSION.SDK_INT < 29) {
                    mWifiManager.setWifiEnabled(true);
                } else {
                    startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI), 22);
                }
            }
        } else {
            startActivity(new Intent(StartHotspotActivity.this, ActivityPro.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
        unregisterReceiver(gpsSwitchStateReceiver);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private WifiP2pConfig getNetworkConfig() {
        // Builds the group config from default preferences, prefixing the stored name with
        // "DIRECT-NS-", so "Cafe" becomes "DIRECT-NS-Cafe". When no passphrase is stored, each
        // call draws a new random one. If anything throws, for example a non-numeric
        // `network_band` in `Integer.parseInt`, the name and passphrase preferences are reset and
        // the message is toasted through `runOnUiThread`, because this runs on the worker thread.
        // It then returns null, which makes the caller create a group without a config.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        try {

            String networkName = "DIRECT-NS-" + shared.getString("network_name", "Hotspot");
            String networkPass = shared.getString("network_pass", Util.randomPassphrase());
            int networkBand = Integer.parseInt(shared.getString("network_band", "0"));
            P2pInitializer.initialize();
            WifiP2pConfig.Builder configBuilder = P2pConfigBuilderFactory.createBuilder();
            configBuilder.setGroupOperatingBand(networkBand);
            configBuilder.setNetworkName(networkName);
            configBuilder.setPassphrase(networkPass);
            return configBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
            shared.edit().putString("network_name", "Hotspot").apply();
            shared.edit().putString("network_pass", Util.randomPassphrase()).apply();
            runOnUiThread(() -> Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
        }
        return null;
    }

    private void finishWithFail(String msg) {
        // Sends a `start_failed` status broadcast limited to the package from the `package_id`
        // extra, or a fixed default package. The same intent becomes the `RESULT_CANCELED` result
        // before the activity finishes.
        Intent intent = new Intent("mgears.netshare.status");
        intent.putExtra("msg", msg);
        String caller;
        if (getIntent().hasExtra("package_id"))
            caller = getIntent().getStringExtra("package_id");
        else
            caller = "com.mgears.mgservice.md";
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        intent.putExtra("status", "start_failed");
        intent.putExtra("error", msg);
        intent.setPackage(caller);
        setResult(RESULT_CANCELED, intent);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Returns true when the start may go on now. False means a permission request, rationale
     * dialog or location-settings screen is pending, and the flow resumes later through request
     * code `permissionRequestCode` or the location receiver.
     */
    private boolean getLocationPermission(int permissionRequestCode) {
        if (Build.VERSION.SDK_INT < 29) return true;
        // From API 33 only `NEARBY_WIFI_DEVICES` is checked; notification permission is asked for
        // in the same request but does not decide the outcome.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                this.requestPermissions(
                        new String[]{Manifest.permission.NEARBY_WIFI_DEVICES,
                                Manifest.permission.POST_NOTIFICATIONS}, permissionRequestCode);
                return false;
            }
        } else if (checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // Even with fine location granted, API 29–32 still needs location services turned on,
            // which `locationEnabled` checks and may open settings for.
            return locationEnabled();
        } else {
            // Shows a rationale first: OK requests fine location, and Cancel fails the start.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_location)
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> finishWithFail("User did not granted location permission"))
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> requestPermissions(
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    permissionRequestCode))
                    .create().show();
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 23 is handled, the code `startHotspot` passes. Only the first result is
        // checked, which on API 33+ is `NEARBY_WIFI_DEVICES`.
        if (requestCode == 23) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startHotspot();
            } else {
                Toast.makeText(this, "Require location permission", Toast.LENGTH_SHORT).show();
                finishWithFail("User did not granted location permission");
            }
        }
    }

    /**
     * Returns whether location is on. If it is off, it opens location settings with request 44 and
     * sets `waiting_gps`, usually returning false until the receiver restarts the flow.
     */
    private boolean locationEnabled() {
        // Location services are required only on API 29–32; outside that range this returns true
        // at once.
        if(Build.VERSION.SDK_INT >= 33) return true;
        if(Build.VERSION.SDK_INT < 29) return true;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isLocationEnabled()) {
            Toast.makeText(this, "Enable location service", Toast.LENGTH_SHORT).show();
            try {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 44);
                waiting_gps = true;

            } catch (ActivityNotFoundException e) {
                // This handles the rare case where the device does not have Settings at all.
                e.printStackTrace();
            }
        }
        return locationManager.isLocationEnabled();
    }

    /**
     * On API 30 and up the broadcast's `EXTRA_LOCATION_ENABLED` value replaces the GPS/network
     * provider check, and a missing extra counts as disabled.
     */
    private BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean locationEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (Build.VERSION.SDK_INT > 29) {
                    locationEnabled = intent.getBooleanExtra(LocationManager.EXTRA_LOCATION_ENABLED, false);
                }
                if (locationEnabled)
                    if (waiting_gps) {
                        waiting_gps = false;
                        // Closes the location settings screen opened with request 44 before
                        // restarting.
                        finishActivity(44);
                        startHotspot();
                    }
            }
        }
    };

    /**
     * Reached from `onCreate`, both receivers and the permission result, and rechecks permission
     * and Wi-Fi every time, because the state may have changed between entries.
     */
    private void startHotspot() {
        textView.setText(getString(R.string.starting));
        WifiP2pManager mWifiP2pManager = (WifiP2pManager) getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pManager.Channel mChannel = mWifiP2pManager.initialize(this, getMainLooper(), null);
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!getLocationPermission(23)) return;
        if (!mWifiManager.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT < 29)
                mWifiManager.setWifiEnabled(true);
            else
                startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI), 22);
            return;
        }
        // Held true during the attempts and cleared on success or after the final failure.
        WidgetReceiver.BUSY = true;
        AtomicBoolean groupStarted = new AtomicBoolean(false);
        StartHotspotActivity activity = this;
        new Thread(() -> {
            activity.CREATED = false;
            // Each pass creates a group, asks for its info and sleeps one second. The info
            // callback runs later on the main looper, so success is noticed at the next `CREATED`
            // check. For example, if the second attempt's callback reports owner, the third pass
            // breaks after about two seconds.
            for (int i = 0; i < 4; i++) {
                WidgetReceiver.BUSY = true;
                if (activity.CREATED)
                    break;
                // A custom name, passphrase and band are used only from API 29; otherwise, or when
                // the config is null, the group uses system defaults.
                if (Build.VERSION.SDK_INT >= 29&&activity.getNetworkConfig()!=null) {
                    mWifiP2pManager.createGroup(mChannel, activity.getNetworkConfig(),
                            null);
                } else {
                    mWifiP2pManager.createGroup(mChannel, null);
                }
                mWifiP2pManager.requestGroupInfo(mChannel, group -> {
                    SharedPreferences mPrefs = activity.getSharedPreferences("mainShared", 0);
                    if (group != null) {
                        // Only the group owner counts as started; a null group or a client role
                        // leaves the loop retrying.
                        if (group.isGroupOwner()) {
                            groupStarted.set(true);
                            // Stores the group's actual name and passphrase, which may differ from
                            // the requested ones when the default config was used.
                            mPrefs.edit().putString("network_name", group.getNetworkName()).apply();
                            mPrefs.edit().putString("network_pass", group.getPassphrase()).apply();
                            Intent serviceIntent = new Intent(activity, service.class);
                            // The static ports are set before the start call; the service variant
                            // uses 8283/8182 instead.
                            service.proxy_port = 8282;
                            service.socks5_port = 8181;
                            if (Build.VERSION.SDK_INT >= 26) {
                                activity.startForegroundService(serviceIntent);
                            } else {
                                activity.startService(serviceIntent);
                            }
                            activity.CREATED = true;
                            WidgetReceiver.BUSY = false;
                            HotspotInfo.networkName = group.getNetworkName();
                            HotspotInfo.passphrase = group.getPassphrase();
                            if (Build.VERSION.SDK_INT >= 29)
                                HotspotInfo.frequency = group.getFrequency();
                            Intent resultIntent = new Intent();
                            // The `WifiP2pGroup` itself is returned to the caller as the "info"
                            // extra.
                            resultIntent.putExtra("info", group);
                            activity.setResult(RESULT_OK, resultIntent);
                            activity.finish();
                        }
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Runs only when no attempt reported a group owner; it is posted to the UI thread
            // because `finishWithFail` shows a toast and finishes the activity.
            if (!groupStarted.get()) activity.runOnUiThread(new Runnable() {
                public void run() {
                    WidgetReceiver.BUSY = false;
                    activity.finishWithFail("Unknown");
                }
            });
        }).start();
    }

}
