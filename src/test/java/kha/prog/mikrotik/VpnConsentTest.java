package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

/** VpnActivity and kha.prog.minid.VReceiver: what starts and stops the vpn service on the joining phone. */
@RunWith(RobolectricTestRunner.class)
public class VpnConsentTest {
	Application app;

	/** The OS's part when the app calls System.exit: here the exit is turned into an exception the test sees. */
	static class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission p) {
		}

		@Override
		public void checkPermission(Permission p, Object context) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit");
		}
	}

	static boolean exits(Runnable r) {
		System.setSecurityManager(new NoExit());
		try {
			r.run();
			return false;
		} catch (RuntimeException e) {
			for (Throwable t = e; t != null; t = t.getCause())
				if ("exit".equals(t.getMessage()))
					return true;
			throw e;
		} finally {
			System.setSecurityManager(null);
		}
	}

	static Intent network(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
	}

	void send(Intent i) {
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowVpnService.setPrepareResult(null);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(kha.prog.minid.vpn.class, "isRunning", false);
		kha.prog.minid.service.setRunning(false);
	}

	@Test
	public void consentHeldStartsVpnServiceAndEndsProcess() {
		ActivityController<VpnActivity> c = Robolectric.buildActivity(VpnActivity.class).create();
		assertTrue(exits(c::start));
		assertEquals(vpn.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void refusedConsentNotifiesToOpenMainScreenAndEndsProcess() {
		Intent consent = new Intent("consent");
		ShadowVpnService.setPrepareResult(consent);
		VpnActivity screen = Robolectric.buildActivity(VpnActivity.class).setup().get();
		assertEquals(consent, shadowOf(screen).getNextStartedActivityForResult().intent);
		assertTrue(exits(() -> shadowOf(screen).receiveResult(consent, Activity.RESULT_CANCELED, null)));
		assertNull(shadowOf(app).getNextStartedService());
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(VpnActivity.NO);
		assertTrue(n.contentIntent.isImmutable());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Pro.class.getName(), open.getComponent().getClassName());
		assertEquals(71, open.getIntExtra("num", 0));
	}

	@Test
	public void joiningHotspotStartsVpnOrAsksConsent() {
		ProgressActivityTest.onNetwork("DIRECT-ab-Phone");
		send(network(true));
		assertEquals(vpn.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ShadowVpnService.setPrepareResult(new Intent("consent"));
		send(network(true));
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(VpnActivity.class.getName(), ask.getComponent().getClassName());
		assertTrue((ask.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void disconnectStopsVpnAndWifiOffAlsoStopsHotspot() {
		WifiManager wifi = ProgressActivityTest.onNetwork("DIRECT-ab-Phone");
		ReflectionHelpers.setStaticField(kha.prog.minid.vpn.class, "isRunning", true);
		kha.prog.minid.service.setRunning(true);
		send(network(false));
		assertEquals(vpn.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStoppedService());

		wifi.setWifiEnabled(false);
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertEquals(vpn.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
