package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.util.Arrays;

import kha.prog.mikrotik.shadows.PhoneP2p;

/** The hotspot screen (start, stop, WPS, reset) and the service it starts. */
@RunWith(RobolectricTestRunner.class)
public class HotspotScreenTest {
	Application app = RuntimeEnvironment.getApplication();
	ServiceController<service> running;

	@Before
	@After
	public void clean() {
		if (running != null)
			running.destroy();
		running = null;
		PhoneP2p.reset(); // Robolectric runs no resetter of a custom shadow
		service.setRunning(false);
		ReflectionHelpers.setStaticField(kha.prog.minid.vpn.class, "isRunning", false);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Pro screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Runs the service the screen asked for, as Android would. */
	static ServiceController<service> runStarted(Application app) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(service.class, started).create().startCommand(0, 1);
	}

	static boolean accepts(int port) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return true;
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
		return false;
	}

	static boolean refuses(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return false;
		} catch (java.io.IOException e) {
			return true;
		}
	}

	@Test
	public void screenShowsStoredNetworkAndForcePanelWhileUnpaid() {
		app.getSharedPreferences("mainShared", 0).edit()
				.putString("network_name", "DIRECT-xy-Home").putString("network_pass", "pass1234").commit();
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		assertEquals("Name  DIRECT-xy-Home", text(screen, R.id.connect_hint));
		assertEquals("Password  pass1234", text(screen, R.id.pass));
		assertEquals(screen.getString(R.string.start_hint), text(screen, R.id.start));
		assertFalse(((CheckBox) screen.findViewById(R.id.start)).isChecked());
		assertEquals(View.GONE, screen.findViewById(R.id.wps).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.force).getVisibility());
	}

	@Test
	public void paidScreenHidesForcePanel() {
		app.getSharedPreferences("pro_pref", 0).edit().putBoolean("any", true).commit();
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.force).getVisibility());
	}

	@Test
	public void startRunsGroupAndServiceThenStopClosesThem() throws Exception {
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		CheckBox start = screen.findViewById(R.id.start);
		start.performClick();
		idle();
		assertEquals("phonepass1", app.getSharedPreferences("mainShared", 0).getString("network_pass", ""));
		running = runStarted(app);
		idle();
		assertTrue(accepts(8282));
		assertTrue(accepts(8181));
		assertEquals("Name  DIRECT-ab-Phone", text(screen, R.id.connect_hint));
		assertEquals("Password  phonepass1", text(screen, R.id.pass));
		assertTrue(start.isChecked());
		assertEquals(screen.getString(R.string.started), start.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.help).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.wps).getVisibility());
		Intent tap = shadowOf(shadowOf(running.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Pro.class.getName(), tap.getComponent().getClassName());

		start.performClick();
		idle();
		assertNull(PhoneP2p.group);
		assertEquals(service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		running.destroy();
		running = null;
		idle();
		assertTrue(refuses(8282));
		assertTrue(refuses(8181));
		assertFalse(start.isChecked());
		assertEquals(screen.getString(R.string.start_hint), start.getText().toString());
	}

	@Test
	public void withWifiOffStartSwitchesWifiOnAndStartsOnceEnabled() {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		screen.findViewById(R.id.start).performClick();
		idle();
		assertTrue(wm.isWifiEnabled());
		assertNull(PhoneP2p.group);
		assertNull(shadowOf(app).getNextStartedService());

		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		idle();
		assertNotNull(PhoneP2p.group);
		running = runStarted(app);
	}

	@Test
	public void startIsRefusedWhileJoinedVpnRuns() {
		ReflectionHelpers.setStaticField(kha.prog.minid.vpn.class, "isRunning", true);
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		screen.findViewById(R.id.start).performClick();
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(PhoneP2p.group);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void resetDeletesTheStartedGroupsNetworkId() {
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		screen.findViewById(R.id.start).performClick();
		idle();
		running = runStarted(app);
		screen.findViewById(R.id.ed).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(7, PhoneP2p.deletedNetworkId);
	}

	@Test
	public void unpaidServiceWithUsageStartsFreeUseTimer() throws InterruptedException {
		app.getSharedPreferences(Constant.getBlock(""), 0).edit().putLong("rate", 1000).commit();
		running = Robolectric.buildService(service.class).create();
		Thread timer = null;
		for (int i = 0; i < 40 && timer == null; i++, Thread.sleep(50))
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				if (Arrays.toString(t.getValue()).matches(".*Thread\\.sleep.*kha\\.prog\\.minid\\.service\\$.*"))
					timer = t.getKey();
		assertTrue(timer != null);
		timer.interrupt();
	}

	@Test
	public void wpsFromScreenReachesTheService() {
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		screen.findViewById(R.id.start).performClick();
		idle();
		running = runStarted(app);
		idle();
		screen.findViewById(R.id.wps).performClick();
		idle();
		assertTrue(PhoneP2p.wpsStarted);
		assertEquals(screen.getString(R.string.turn_wps_on), ((TextView) screen.findViewById(R.id.wps)).getText().toString());
		assertFalse(screen.findViewById(R.id.wps).isClickable());
	}
}
