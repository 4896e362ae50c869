package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kha.prog.mikrotik.shadows.VpnBuilder;

/** The vpn service of the joining phone, and VpnTemp. */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
	static final String APP = "com.example.video";
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		VpnBuilder.reset();
		PackageInfo p = new PackageInfo();
		p.packageName = APP;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = APP;
		p.applicationInfo.uid = 10123;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(kha.prog.minid.vpn.class, "isRunning", false);
	}

	static void idle(vpn s) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((Looper) ReflectionHelpers.getField(s, "looper")).idle();
	}

	static Usage usage(int uid, String host, int port, long sent, long received) {
		Usage u = new Usage();
		u.Uid = uid;
		u.DAddr = host;
		u.DPort = port;
		u.Sent = sent;
		u.Received = received;
		return u;
	}

	@Test
	public void buildsTunnelLeavingBlockedAppsOutAndHandsItToEngine() {
		app.getSharedPreferences("device.allowed", 0).edit().putBoolean(APP, false).commit();
		ServiceController<vpn> c = Robolectric.buildService(vpn.class).create();
		vpn s = c.get();
		assertEquals("[192.168.97.1/32]", VpnBuilder.addresses.toString());
		assertTrue(VpnBuilder.routes.contains("0.0.0.0/1"));
		assertEquals("[" + APP + "]", VpnBuilder.disallowed.toString());
		assertSame(VpnBuilder.established, ReflectionHelpers.getField(s, "vpnp"));
		assertTrue(vpn.isRunning());
		assertEquals(8, shadowOf(s).getLastForegroundNotificationId());
		assertTrue(shadowOf(s).getLastForegroundNotification().contentIntent.isImmutable());
		assertEquals("kha.vpn.start", shadowOf(app).getBroadcastIntents().get(0).getAction());
		c.destroy();
		assertFalse(vpn.isRunning());
	}

	@Test
	public void usageOfKnownAppIsCountedAndLoggedExceptDns() throws Exception {
		ServiceController<vpn> c = Robolectric.buildService(vpn.class).create();
		vpn s = c.get();
		s.accountUsage(usage(10123, "93.184.216.34", 443, 100, 2000));
		s.accountUsage(usage(10123, "8.8.8.8", 53, 1, 2));
		s.accountUsage(usage(4242, "10.1.1.1", 80, 7, 7));
		idle(s);
		SharedPreferences totals = app.getSharedPreferences(APP, 0);
		assertEquals(101, totals.getLong("data_sent", 0));
		assertEquals(2002, totals.getLong("data_received", 0));
		SharedPreferences log = app.getSharedPreferences("log", 0);
		assertEquals(2103, log.getLong("rate", 0));
		assertEquals(2, log.getAll().size());
		for (String k : log.getAll().keySet())
			assertTrue(k, k.equals("rate") || k.startsWith(APP + ":443,93.184.216.34,") && k.endsWith(",100,2000,"));
		assertTrue(app.getSharedPreferences("time_sort", 0).contains(APP));
		c.destroy();

		ActivityLog appLog = Robolectric.buildActivity(ActivityLog.class, new Intent().putExtra("addr", APP)).setup().get();
		ListView list = appLog.findViewById(R.id.lvLog);
		BlockListTest.idleUntil(() -> list.getChildCount() == 1);
		assertEquals("93.184.216.34", BlockListTest.text(list.getChildAt(0), R.id.tvDest));
	}

	@Test
	public void stopBroadcastAndRevokeStopTheService() {
		ServiceController<vpn> c = Robolectric.buildService(vpn.class).create();
		vpn.stop(app);
		idle(c.get());
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertTrue(shadowOf(c.get()).isForegroundStopped());
		assertNull(ReflectionHelpers.getField(c.get(), "vpnp"));
		c.destroy();

		c = Robolectric.buildService(vpn.class).create();
		c.get().onRevoke();
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertNull(ReflectionHelpers.getField(c.get(), "vpnp"));
		c.destroy();
	}

	@Test
	public void vpnTempRunsForegroundAndCompanionStopsIt() {
		ServiceController<VpnTemp> c = Robolectric.buildService(VpnTemp.class,
				new Intent("ACTION_AUTO_START_FROM_COMPANION")).create().startCommand(0, 1);
		assertTrue(VpnTemp.enabled);
		assertEquals(3, shadowOf(c.get()).getLastForegroundNotificationId());
		assertEquals("already running", ShadowToast.getTextOfLatestToast());
		c.withIntent(new Intent("ACTION_STOP_FROM_COMPANION")).startCommand(0, 2);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertTrue(shadowOf(c.get()).isForegroundStopped());
		c.destroy();
		assertFalse(VpnTemp.enabled);
	}

	@Test
	public void vpnTempStopBroadcastStopsItAndRemovesNotice() {
		ServiceController<VpnTemp> c = Robolectric.buildService(VpnTemp.class).create();
		app.sendBroadcast(new Intent("kha.VpnTemp.stop"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3));
		c.destroy();
	}
}
