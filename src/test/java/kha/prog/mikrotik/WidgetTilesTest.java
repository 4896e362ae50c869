package kha.prog.mikrotik;

import static kha.prog.mikrotik.OtherAppsTest.app;
import static kha.prog.mikrotik.OtherAppsTest.idleUntil;
import static kha.prog.mikrotik.OtherAppsTest.lastStatus;
import static kha.prog.mikrotik.OtherAppsTest.runService;
import static kha.prog.mikrotik.OtherAppsTest.waitPort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import hotspotstate.HotspotInfo;
import kha.prog.mikrotik.shadows.PhoneP2p;

/** The home-screen widget, the two tiles and StartHotspotActivity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTilesTest {
	@Before
	@After
	public void reset() {
		new OtherAppsTest().reset();
	}

	static String startedActivity() {
		return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
	}

	static String stoppedService() {
		return shadowOf(app()).getNextStoppedService().getComponent().getClassName();
	}

	@Test
	public void widgetStartOpensStartHotspotAndStopStopsIt() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int id = widgets.createWidget(MainWidget.class, R.layout.main_widget);
		widgets.getViewFor(id).findViewById(R.id.start).performClick();
		assertEquals(StartHotspotActivity.class.getName(), startedActivity());

		ServiceController<service> s = Robolectric.buildService(service.class).create();
		waitPort(8282);
		waitPort(8181);
		View view = widgets.getViewFor(id);
		assertEquals(View.GONE, view.findViewById(R.id.start).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.stop).getVisibility());
		PhoneP2p.group = PhoneP2p.ownGroup("DIRECT-ab-Phone", "phonepass1");
		view.findViewById(R.id.stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PhoneP2p.group);
		assertEquals(service.class.getName(), stoppedService());
		s.destroy();
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.start).getVisibility());
	}

	@Test
	public void mainTileOpensStartHotspotThenStopsRunningHotspot() {
		ServiceTileMain t = Robolectric.buildService(ServiceTileMain.class).create().get();
		t.onClick();
		assertEquals(Tile.STATE_UNAVAILABLE, t.getQsTile().getState());
		assertEquals(StartHotspotActivity.class.getName(), startedActivity());

		service.setRunning(true);
		t.onStartListening();
		assertEquals(Tile.STATE_ACTIVE, t.getQsTile().getState());
		PhoneP2p.group = PhoneP2p.ownGroup("DIRECT-ab-Phone", "phonepass1");
		t.onClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PhoneP2p.group);
		assertEquals(service.class.getName(), stoppedService());
		assertEquals(Tile.STATE_INACTIVE, t.getQsTile().getState());
	}

	@Test
	public void mainTileWithoutWifiDirect() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
		ServiceTileMain t = Robolectric.buildService(ServiceTileMain.class).create().get();
		t.onClick();
		assertEquals("Your device does'nt support Wi-Fi Direct", ShadowToast.getTextOfLatestToast());
		assertEquals(Tile.STATE_INACTIVE, t.getQsTile().getState());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void wpsTileStartsWpsOnRunningService() throws Exception {
		ServiceTileWps t = Robolectric.buildService(ServiceTileWps.class).create().get();
		t.onClick();
		assertEquals("Start NetShare hotspot first", ShadowToast.getTextOfLatestToast());

		ServiceController<service> s = Robolectric.buildService(service.class).create();
		waitPort(8282);
		waitPort(8181);
		t.onStartListening();
		assertEquals(Tile.STATE_INACTIVE, t.getQsTile().getState());
		t.onClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PhoneP2p.wpsStarted);
		t.onStartListening();
		assertEquals(Tile.STATE_ACTIVE, t.getQsTile().getState());
		s.destroy();
	}

	@Test
	public void paidUserStartsHotspotWithSettings() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		app().getSharedPreferences("kha.prog.mikrotik.pro_pref", 0).edit().putBoolean("all", true).commit();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("network_name", "home")
				.putString("network_pass", "homepass9").putString("network_band", "2").commit();
		service.proxy_port = 8283;
		StartHotspotActivity a = Robolectric.buildActivity(StartHotspotActivity.class).setup().get();
		idleUntil(a::isFinishing);

		assertEquals("DIRECT-NS-home", PhoneP2p.group.getNetworkName());
		assertEquals("homepass9", PhoneP2p.group.getPassphrase());
		assertEquals(2, PhoneP2p.config.getGroupOwnerBand());
		assertEquals("DIRECT-NS-home", HotspotInfo.networkName);
		runService(8282, 8181).destroy();
	}

	@Test
	public void noOrBadPassphraseSettingGetsNoBuiltInOne() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		app().getSharedPreferences("kha.prog.mikrotik.pro_pref", 0).edit().putBoolean("all", true).commit();
		StartHotspotActivity a = Robolectric.buildActivity(StartHotspotActivity.class).setup().get();
		idleUntil(a::isFinishing);
		assertEquals("DIRECT-NS-Hotspot", PhoneP2p.group.getNetworkName());
		assertNotEquals("87654321", PhoneP2p.group.getPassphrase());

		// a passphrase the builder refuses: the start goes on without a config, and the setting is reset
		PhoneP2p.group = null;
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("network_pass", "short").commit();
		StartHotspotActivity b = Robolectric.buildActivity(StartHotspotActivity.class).setup().get();
		idleUntil(b::isFinishing);
		assertTrue(b.isFinishing());
		assertEquals("DIRECT-ab-Phone", PhoneP2p.group.getNetworkName());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("passphrase"));
		assertNotEquals("87654321", PreferenceManager.getDefaultSharedPreferences(app()).getString("network_pass", null));
	}

	@Test
	public void unpaidUserGetsPurchaseScreenAndRunningHotspotIsRefused() {
		shadowOf(app()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		StartHotspotActivity a = Robolectric.buildActivity(StartHotspotActivity.class).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(ActivityPro.class.getName(), startedActivity());
		assertNull(PhoneP2p.group);

		service.setRunning(true);
		Intent fromMain = new Intent(app(), StartHotspotActivity.class).putExtra("main_view_call", true);
		assertTrue(Robolectric.buildActivity(StartHotspotActivity.class, fromMain).setup().get().isFinishing());
		assertEquals("Hotspot already running", ShadowToast.getTextOfLatestToast());
		assertEquals("start_failed", lastStatus().getStringExtra("status"));
		assertNull(PhoneP2p.group);
	}
}
