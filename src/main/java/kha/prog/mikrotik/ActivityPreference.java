/*
 * Settings screen backed by the default shared preferences and the prefs XML resource. On Android
 * 10 (SDK 29) and later it checks the hotspot name and passphrase with a Wi-Fi Direct config
 * builder before they are saved. It also shows the name, passphrase and band as each preference's
 * summary. While the service is running, changing certain options restarts it. It listens for
 * preference changes from onPostCreate until onDestroy and refreshes the summaries on each one.
 */
package kha.prog.mikrotik;

import p2pcompat.P2pConfigBuilderFactory;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pConfig;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

public class ActivityPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final static String TAG = ActivityPreference.class.getSimpleName();

    private void setupActionBar() {
        getActionBar().setTitle(R.string.settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns whether the builder accepts both values; any exception it throws is shown as a toast
     * and gives false, which makes the calling change listener refuse the new value so it is not
     * stored.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private boolean test(String networkName, String passphrase) {
        WifiP2pConfig.Builder conf = P2pConfigBuilderFactory.createBuilder();
        try {
            conf.setNetworkName(networkName);
            conf.setPassphrase(passphrase);
            return true;
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void updateUI() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        if (Build.VERSION.SDK_INT >= 29) {
            getPreferenceScreen().findPreference("network_name").setSummary(p.getString("network_name", ""));
            getPreferenceScreen().findPreference("network_pass").setSummary(p.getString("network_pass", ""));
            Preference b = getPreferenceScreen().findPreference("network_band");
            ListPreference l = (ListPreference) b;
            // findIndexOfValue gives -1 when the stored band is not one of the list's values, and
            // the summary is then cleared rather than indexing out of range.
            int index = l.findIndexOfValue(p.getString("network_band", "0"));
            b.setSummary(index >= 0 ? l.getEntries()[index] : null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, resultCode + "");
        // Any result other than RESULT_OK for request 1 rebuilds the activity, so every preference
        // is re-read from storage.
        if (requestCode == 1 && resultCode != RESULT_OK)
            recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setTheme(this);
        setContentView(R.layout.activity_preference);
        addPreferencesFromResource(R.xml.prefs);
        // Below SDK 29 the hotspot_info entry is removed, matching updateUI and onPostCreate,
        // which only touch the hotspot fields from SDK 29 on.
        if (Build.VERSION.SDK_INT < 29)
            getPreferenceScreen().removePreference(findPreference("hotspot_info"));
        setupActionBar();
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onPostCreate, so changes stop calling updateUI once this
        // screen is gone.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return super.onNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        if (Build.VERSION.SDK_INT >= 29) {
            // The edited name is checked with DIRECT-NS- prepended, and the edited passphrase as
            // given; each listener returns test's result, so a value the builder rejects is not
            // saved.
            getPreferenceScreen().findPreference("network_name").setOnPreferenceChangeListener(
                    (preference, v) -> test("DIRECT-NS-" + v.toString(), "password"));
            getPreferenceScreen().findPreference("network_pass").setOnPreferenceChangeListener(
                    (preference, v) -> test("DIRECT-NS-name", v.toString()));
        }
        // Restart listeners are attached only if the service was running when this screen was
        // created; each stops the service and starts it again, as a foreground service from SDK
        // 26, and returns true so the new value is kept.
        if (service.isRunning()) {
            getPreferenceScreen().findPreference("bind_to_cellular").setOnPreferenceChangeListener((b, c) -> {
                Intent serviceIntent = new Intent(this, service.class);
                stopService(serviceIntent);
                if (Build.VERSION.SDK_INT >= 26)
                    startForegroundService(serviceIntent);
                else
                    startService(serviceIntent);
                return true;
            });
            getPreferenceScreen().findPreference("nf_stats").setOnPreferenceChangeListener((b, c) -> {
                Intent serviceIntent = new Intent(this, service.class);
                stopService(serviceIntent);
                if (Build.VERSION.SDK_INT >= 26)
                    startForegroundService(serviceIntent);
                else
                    startService(serviceIntent);
                return true;
            });
            getPreferenceScreen().findPreference("wifi_idle_boolean").setOnPreferenceChangeListener((b, c) -> {
                Intent serviceIntent = new Intent(this, service.class);
                stopService(serviceIntent);
                if (Build.VERSION.SDK_INT >= 26)
                    startForegroundService(serviceIntent);
                else
                    startService(serviceIntent);
                return true;
            });
        }
        // Fills the summaries once at start, since the change listener only fires on later edits.
        updateUI();
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateUI();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

}
