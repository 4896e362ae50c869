package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import hotspotstate.HotspotInfo;
import kha.prog.mikrotik.shadows.PhoneP2p;

/** Other apps start and stop the hotspot; the alarm stops the service. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
	static final String CALLER = "com.example.caller";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent lastStatus() {
		Intent last = null;
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if ("mgears.netshare.status".equals(i.getAction()))
				last = i;
		return last;
	}

	static void waitPort(int port) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("nothing listens on " + port);
	}

	/** Creates the hotspot service a caller started, as Android would, once both its servers listen. */
	static ServiceController<service> runService(int proxy, int socks) throws InterruptedException {
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(service.class.getName(), started.getComponent().getClassName());
		ServiceController<service> c = Robolectric.buildService(service.class, started).create();
		waitPort(proxy);
		waitPort(socks);
		return c;
	}

	@Before
	@After
	public void reset() {
		PhoneP2p.reset(); // Robolectric runs no @Resetter of a shadow given in robolectric.properties
		service.setRunning(false);
		service.proxy_port = 8282;
		service.socks5_port = 8181;
		service.wps = false;
		service.startedBy = null;
		ReflectionHelpers.setStaticField(kha.prog.minid.vpn.class, "isRunning", false);
		WidgetReceiver.BUSY = false;
		HotspotInfo.networkName = HotspotInfo.passphrase = null;
	}

	@Test
	public void netShareHotspotCreatesGroupAndServiceAndAnswersCaller() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		Intent call = new Intent(app(), NetShareHotspot.class).putExtra("ssid", "cafe")
				.putExtra("pass", "cafepass1").putExtra("band", 2).putExtra("package_id", CALLER);
		NetShareHotspot a = Robolectric.buildActivity(NetShareHotspot.class, call).setup().get();
		idleUntil(a::isFinishing);

		assertEquals("DIRECT-GO-cafe", PhoneP2p.group.getNetworkName());
		assertEquals(2, PhoneP2p.config.getGroupOwnerBand());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("cafepass1", shadowOf(a).getResultIntent().getStringExtra("pass"));
		Intent status = lastStatus();
		assertEquals(CALLER, status.getPackage());
		assertEquals("started", status.getStringExtra("status"));
		runService(8283, 8182).destroy();
	}

	@Test
	public void netShareHotspotProxyOnlyAndRefusals() throws Exception {
		Intent proxyOnly = new Intent(app(), NetShareHotspot.class).putExtra("proxy_only", true);
		assertTrue(Robolectric.buildActivity(NetShareHotspot.class, proxyOnly).setup().get().isFinishing());
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(8283, started.getIntExtra("proxy_port", 0));
		assertEquals(8182, service.socks5_port);
		assertNull(PhoneP2p.group);

		// refused nearby-devices permission: the answer to the request fails the start
		shadowOf(app()).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		Intent call = new Intent(app(), NetShareHotspot.class).putExtra("package_id", CALLER);
		NetShareHotspot a = Robolectric.buildActivity(NetShareHotspot.class, call).setup().get();
		assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		a.onRequestPermissionsResult(23, new String[]{Manifest.permission.NEARBY_WIFI_DEVICES},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("User did not granted location permission", lastStatus().getStringExtra("msg"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		ReflectionHelpers.setStaticField(kha.prog.minid.vpn.class, "isRunning", true);
		a = Robolectric.buildActivity(NetShareHotspot.class, call).setup().get();
		assertTrue(a.isFinishing());
		assertEquals("start_failed", lastStatus().getStringExtra("status"));
		assertEquals("Cannot start hotspot while NetShare is connected.", lastStatus().getStringExtra("msg"));
		assertNull(PhoneP2p.group);
	}

	@Test
	public void startsWithoutPassGetNoBuiltInPassphrase() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		NetShareHotspot a = Robolectric.buildActivity(NetShareHotspot.class, new Intent().putExtra("ssid", "cafe")).setup().get();
		idleUntil(a::isFinishing);
		assertEquals("DIRECT-GO-cafe", PhoneP2p.group.getNetworkName());
		assertNotEquals("changeme-passphrase", PhoneP2p.group.getPassphrase());
		assertEquals(PhoneP2p.group.getPassphrase(), shadowOf(a).getResultIntent().getStringExtra("pass"));

		PhoneP2p.group = null;
		ServiceController<StartHotspotService> c = startHotspotService(new Intent().putExtra("ssid", "cafe"));
		idleUntil(() -> shadowOf(c.get()).isStoppedBySelf());
		assertEquals("DIRECT-cafe", PhoneP2p.group.getNetworkName());
		assertNotEquals("hdi326re8f32f", PhoneP2p.group.getPassphrase());
		c.destroy();
	}

	static ServiceController<StartHotspotService> startHotspotService(Intent extras) {
		Intent i = new Intent(app(), StartHotspotService.class).putExtra("package_id", CALLER).putExtras(extras);
		return Robolectric.buildService(StartHotspotService.class, i).create().startCommand(0, 1);
	}

	@Test
	public void startHotspotServiceCreatesGroupAndService() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		ServiceController<StartHotspotService> c = startHotspotService(
				new Intent().putExtra("ssid", "cafe").putExtra("pass", "cafepass1"));
		assertTrue(shadowOf(c.get()).getLastForegroundNotification() != null);
		idleUntil(() -> shadowOf(c.get()).isStoppedBySelf());

		assertEquals("DIRECT-cafe", PhoneP2p.group.getNetworkName());
		assertEquals("started", lastStatus().getStringExtra("status"));
		assertEquals(CALLER, lastStatus().getPackage());
		assertEquals("cafepass1", lastStatus().getStringExtra("pass"));
		runService(8283, 8182).destroy();
		c.destroy();
	}

	@Test
	public void startHotspotServiceOffAndRefusals() throws Exception {
		ServiceController<StartHotspotService> c = startHotspotService(new Intent().putExtra("off", true));
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertNull(lastStatus());

		c = startHotspotService(new Intent());
		assertEquals("Nearby wifi device not granted", lastStatus().getStringExtra("msg"));
		assertTrue(shadowOf(c.get()).isStoppedBySelf());

		// "stick": a notification to tap instead, which opens NetShareHotspot for the caller
		c = startHotspotService(new Intent().putExtra("stick", true));
		assertFalse(shadowOf(c.get()).isStoppedBySelf());
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Tap to start NetShare Hotspot", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NetShareHotspot.class.getName(), tap.getComponent().getClassName());
		assertEquals(CALLER, tap.getStringExtra("package_id"));

		shadowOf(app()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		startHotspotService(new Intent());
		assertEquals("Wi-Fi is off", lastStatus().getStringExtra("msg"));

		ReflectionHelpers.setStaticField(kha.prog.minid.vpn.class, "isRunning", true);
		startHotspotService(new Intent());
		assertEquals("Cannot start hotspot while NetShare is connected.", lastStatus().getStringExtra("msg"));
		assertNull(PhoneP2p.group);
	}

	@Test
	public void otherAppStopsHotspotAndService() throws Exception {
		PhoneP2p.group = PhoneP2p.ownGroup("DIRECT-ab-Phone", "phonepass1");
		app().sendBroadcast(new Intent("mgears.netshare.stop").setPackage(app().getPackageName()).putExtra("package_id", CALLER));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PhoneP2p.group);

		// a caller that started with a key stops only with that key
		startHotspotService(new Intent().putExtra("security_key", "k1"));
		PhoneP2p.group = PhoneP2p.ownGroup("DIRECT-ab-Phone", "phonepass1");
		Intent stop = new Intent("mgears.netshare.stop").setPackage(app().getPackageName()).putExtra("package_id", CALLER);
		app().sendBroadcast(stop);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PhoneP2p.group != null);
		app().sendBroadcast(stop.putExtra("security_key", "k1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PhoneP2p.group);
		assertEquals(service.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(CALLER, lastStatus().getPackage());
	}

	/** What the receiver sends (status, or action), then " -group" if it removed the group, " -service" if it stopped the service. */
	static String receive(String action, String extra) {
		List<String> sent = new ArrayList<>();
		Context c = new ContextWrapper(app()) {
			@Override
			public void sendBroadcast(Intent i) {
				sent.add(i.hasExtra("status") ? i.getStringExtra("status") : i.getAction());
				super.sendBroadcast(i);
			}
		};
		PhoneP2p.group = PhoneP2p.ownGroup("DIRECT-ab-Phone", "phonepass1");
		Intent i = new Intent(action);
		if (extra != null)
			i.putExtra(extra, true);
		new WidgetReceiver().onReceive(c, i);
		shadowOf(Looper.getMainLooper()).idle();
		return sent + (PhoneP2p.group == null ? " -group" : "") + (shadowOf(app()).getNextStoppedService() != null ? " -service" : "");
	}

	@Test
	public void stopVariantsStopWhatTheyNameAndReport() {
		String stop = "mgears.netshare.stop";
		assertEquals("[] -group -service", receive(stop, "local"));
		assertEquals("[proxy_stopped] -service", receive(stop, "proxy_only"));
		assertEquals("[stopped] -group", receive(stop, "hotspot_only"));
		assertEquals("[stopped, proxy_stopped] -group -service", receive(stop, null));
		assertEquals("[disconnected, kha.prog.mikrotik.vpn.stop]",
				receive("mgears.netshare.disconnect", null));
		ReflectionHelpers.setStaticField(kha.prog.minid.vpn.class, "isRunning", true);
		assertEquals("[kha.prog.mikrotik.vpn.stop]", receive("mgears.netshare.disconnect", null));
	}

	@Test
	public void alarmStopsRunningServiceOnly() throws Exception {
		app().sendBroadcast(new Intent(app(), AlarmRec.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(app()).getBroadcastIntents().size());

		ServiceController<service> c = Robolectric.buildService(service.class).create();
		waitPort(8282);
		waitPort(8181);
		app().sendBroadcast(new Intent(app(), AlarmRec.class));
		idleUntil(() -> shadowOf(c.get()).isStoppedBySelf());
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}
}
