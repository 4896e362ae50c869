package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The joining phone's connect screen. 192.168.49.1 is this JVM: the hotspot's gateway. */
@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {
	static final String GATE = "192.168.49.1";
	final List<ServerSocket> servers = new ArrayList<>();
	Application app;

	/** Wi-Fi joined to ssid, with the gateway 192.168.49.1 (addresses little-endian, as Android keeps them). */
	static WifiManager onNetwork(String ssid) {
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 192 | 168 << 8 | 49 << 16 | 7 << 24;
		dhcp.gateway = 192 | 168 << 8 | 49 << 16 | 1 << 24;
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		return wifi;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void listen(int... ports) throws Exception {
		for (int port : ports) {
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(GATE, port));
			servers.add(s);
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		vpn.myGate = null;
		vpn.socks_port = vpn.proxy_port = 0;
		ShadowVpnService.setPrepareResult(null);
	}

	@After
	public void tearDown() throws Exception {
		for (ServerSocket s : servers)
			s.close();
		vpn.myGate = GATE;
		vpn.socks_port = 8181;
		vpn.proxy_port = 8282;
	}

	ProgressActivity open(String caller) {
		ActivityController<ProgressActivity> c = Robolectric.buildActivity(ProgressActivity.class);
		shadowOf(c.get()).setCallingPackage(caller);
		return c.setup().get();
	}

	@Test
	public void onHotspotNetworkStartsVpnWithGatewayAndEndsConnected() throws Exception {
		onNetwork("DIRECT-ab-Phone");
		listen(8181, 8282, 8082);
		ProgressActivity screen = open(null);
		await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(vpn.class.getName(), started.getComponent().getClassName());
		assertEquals(GATE, vpn.myGate);
		assertEquals(8181, vpn.socks_port);
		assertEquals(8282, vpn.proxy_port);
		assertEquals("Establishing VPN connection...", ((TextView) screen.findViewById(R.id.textView)).getText().toString());
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
		assertEquals("http://192.168.49.1:8082", help.getStringExtra("dir"));

		vpn service = Robolectric.buildService(vpn.class, started).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("connected successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		service.onDestroy();
	}

	@Test
	public void portsClosedGiveNotRunningResult() throws Exception {
		onNetwork("DIRECT-ab-Phone");
		ProgressActivity screen = open("com.caller");
		await(screen::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals("NetShare is not running", shadowOf(screen).getResultIntent().getStringExtra("msg"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void callerUsesOtherPortsAndRefusedConsentReturnsError() throws Exception {
		assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, ProgressActivity.class), 0).exported);
		onNetwork("DIRECT-xy-Tab");
		listen(8182, 8283);
		Intent consent = new Intent("consent");
		ShadowVpnService.setPrepareResult(consent);
		ProgressActivity screen = open("com.caller");
		await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		assertEquals(consent, shadowOf(screen).getNextStartedActivityForResult().intent);
		shadowOf(screen).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
		assertEquals("VPN REQUEST ERROR", shadowOf(screen).getResultIntent().getStringExtra("msg"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void elsewhereTriesWpsAndOpensWifiPickerWhenItFails() {
		onNetwork("HomeNet");
		ProgressActivity screen = open(null);
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void wifiOffIsSwitchedOnThenWpsStarts() {
		WifiManager wifi = onNetwork("HomeNet");
		wifi.setWifiEnabled(false);
		ProgressActivity screen = open(null);
		assertTrue(wifi.isWifiEnabled());
		assertNull(shadowOf(screen).peekNextStartedActivityForResult());
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
	}
}
