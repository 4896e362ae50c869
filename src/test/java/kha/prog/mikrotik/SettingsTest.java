package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (ActivityPreference, pref) and ActivityOptimize, driven through their preference lists. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Application ctx = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx), log = ctx.getSharedPreferences("log", 0);

	@After
	public void reset() {
		service.setRunning(false);
		prefs.edit().clear().commit();
		log.edit().clear().commit();
	}

	static <T extends PreferenceActivity> T open(Class<T> cls) {
		T screen = Robolectric.buildActivity(cls).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == screen.findPreference(key))
				shadowOf(list).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(PreferenceActivity screen, String key, String text) {
		click(screen, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CharSequence summary(PreferenceActivity screen, String key) {
		return screen.findPreference(key).getSummary();
	}

	@Test
	public void summariesShowNamePassAndBandAndFollowEdits() {
		prefs.edit().putString("network_name", "Home").putString("network_pass", "secret12").putString("network_band", "2").commit();
		ActivityPreference screen = open(ActivityPreference.class);
		assertEquals("Home", summary(screen, "network_name"));
		assertEquals("secret12", summary(screen, "network_pass"));
		assertEquals("5 GHz", summary(screen, "network_band"));
		type(screen, "network_name", "Cafe");
		assertEquals("Cafe", prefs.getString("network_name", ""));
		assertEquals("Cafe", summary(screen, "network_name"));
	}

	@Test
	public void nameOrPassTheBuilderRefusesIsNotSavedAndItsMessageShows() {
		ActivityPreference screen = open(ActivityPreference.class);
		type(screen, "network_name", "a-name-far-too-long-for-it");
		assertFalse(prefs.contains("network_name"));
		assertEquals("network name exceeds 32 bytes.", ShadowToast.getTextOfLatestToast());
		type(screen, "network_pass", "short");
		assertFalse(prefs.contains("network_pass"));
		assertEquals("The length of a passphrase must be between 8 and 63.", ShadowToast.getTextOfLatestToast());
		type(screen, "network_pass", "long enough");
		assertEquals("long enough", prefs.getString("network_pass", ""));
	}

	@Test
	public void restartOptionsRestartTheRunningServiceOnly() {
		for (String key : new String[]{"bind_to_cellular", "nf_stats", "wifi_idle_boolean"}) {
			click(open(pref.class), key);
			assertNull(shadowOf(ctx).getNextStoppedService());
			assertTrue(prefs.getBoolean(key, false));
			service.setRunning(true);
			click(open(pref.class), key);
			service.setRunning(false);
			assertFalse(prefs.getBoolean(key, true));
			assertEquals(service.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
			assertEquals(service.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
			assertNull(shadowOf(ctx).getNextStartedService());
		}
	}

	@Test
	public void dataLimitIsStoredInBytesAndLowValuesClearIt() {
		ActivityOptimize screen = open(ActivityOptimize.class);
		assertEquals("0 MB", summary(screen, "data_limit"));
		type(screen, "data_limit", "10");
		assertEquals("10 MB", summary(screen, "data_limit"));
		assertEquals("10", prefs.getString("data_limit", ""));
		assertEquals(10485760L, log.getLong("session_limit", 0));

		type(screen, "data_limit", "3");
		assertEquals("Minimum number is 5", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("data_limit") || log.contains("session_limit"));
		assertEquals("", summary(screen, "data_limit"));

		type(screen, "data_limit", "10");
		ShadowToast.reset();
		type(screen, "data_limit", "0");
		assertFalse(prefs.contains("data_limit") || log.contains("session_limit"));
		assertEquals(0, ShadowToast.shownToastCount());

		type(screen, "data_limit", "10");
		type(screen, "data_limit", "");
		assertFalse(prefs.contains("data_limit") || log.contains("session_limit"));
	}

	@Test
	public void showStatsReachesOnlyARunningService() {
		click(open(ActivityOptimize.class), "show_stats");
		assertNull(shadowOf(ctx).getNextStartedService());
		service.setRunning(true);
		click(open(ActivityOptimize.class), "show_stats");
		Intent sent = shadowOf(ctx).getNextStartedService();
		assertEquals(service.class.getName(), sent.getComponent().getClassName());
		assertEquals("kha.prog.mikrotik.stats", sent.getAction());
		assertFalse(sent.getBooleanExtra("show_stats", true));
	}
}
