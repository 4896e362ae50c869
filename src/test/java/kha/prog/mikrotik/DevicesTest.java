package kha.prog.mikrotik;

import static kha.prog.mikrotik.HotspotScreenTest.idle;
import static kha.prog.mikrotik.HotspotScreenTest.runStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kha.prog.mikrotik.shadows.PhoneP2p;
import kha.prog.minid.dialog;

/** The device list of the hotspot screen and a device's details. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	static final String MAC = "aa:bb:cc:dd:ee:01", IP = "192.168.49.1";
	Application app = RuntimeEnvironment.getApplication();
	ServiceController<service> running;

	@Before
	@After
	public void clean() {
		if (running != null)
			running.destroy();
		running = null;
		PhoneP2p.reset();
		service.setRunning(false);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsClientAndDetailsShowTrafficTheProxyRecorded() throws Exception {
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		screen.findViewById(R.id.start).performClick();
		idle();
		running = runStarted(app);
		WifiP2pDevice client = new WifiP2pDevice();
		client.deviceAddress = MAC;
		PhoneP2p.group.addClient(client);
		app.getSharedPreferences("mainShared", 0).edit().putString(MAC, IP).commit();

		// One page fetched through the proxy by the client's address.
		try (ServerSocket web = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = web.accept()) {
					java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
					while (!r.readLine().isEmpty()) ;
					s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-length: 2048\r\n\r\n".concat(new String(new byte[2048])).getBytes());
				} catch (Exception e) {
				}
			}).start();
			Socket s = new Socket();
			s.bind(new InetSocketAddress(IP, 0));
			s.connect(new InetSocketAddress(IP, 8282));
			s.getOutputStream().write(("GET http://127.0.0.1:" + web.getLocalPort() + "/ HTTP/1.0\r\n\r\n").getBytes());
			InputStream in = s.getInputStream();
			while (in.read() >= 0) ;
			s.close();
		}
		SharedPreferences log = app.getSharedPreferences(Constant.getLog(""), 0);
		for (int i = 0; i < 40 && !log.contains("data_sent" + IP); i++)
			Thread.sleep(50);

		app.sendBroadcast(new Intent("devices"));
		idle();
		ListView list = screen.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		assertEquals(MAC, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals(IP, ((TextView) list.getChildAt(0).findViewById(R.id.address)).getText().toString());
		shadowOf(list).performItemClick(0);
		dialog details = Robolectric.buildActivity(dialog.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals(MAC, text(details, R.id.title));
		assertTrue(text(details, R.id.download).endsWith("↓ 2.00 KB"));
		assertEquals(details.getString(R.string.unlimited), text(details, R.id.palace));

		screen.findViewById(R.id.start).performClick();
		idle();
		assertEquals(0, list.getCount());
	}

	void enterLimit(dialog details, int row, String value) {
		details.findViewById(row).performClick();
		Dialog entry = ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.ed)).setText(value);
		entry.findViewById(R.id.butt).performClick();
	}

	@Test
	public void enteredLimitIsStoredAndShownNonNumberChangesNothingZeroLifts() {
		Intent intent = new Intent(app, dialog.class).putExtra("device.details", MAC + "#" + IP);
		dialog details = Robolectric.buildActivity(dialog.class, intent).setup().get();
		SharedPreferences log = app.getSharedPreferences(Constant.getLog(""), 0);
		enterLimit(details, R.id.edit_balace, "5");
		assertEquals(5242880L, log.getLong("bl" + IP, 0));
		assertEquals("5.0  MB", text(details, R.id.palace));
		enterLimit(details, R.id.edit_balace, "five");
		assertEquals(5242880L, log.getLong("bl" + IP, 0));
		assertEquals("5.0  MB", text(details, R.id.palace));
		enterLimit(details, R.id.edit_balace, "0");
		assertEquals(details.getString(R.string.unlimited), text(details, R.id.palace));
		assertTrue(log.contains("bl" + IP));
	}

	@Test
	public void speedRowSetsTheSpeedLimitNotTheDataLimit() {
		Intent intent = new Intent(app, dialog.class).putExtra("device.details", MAC + "#" + IP);
		dialog details = Robolectric.buildActivity(dialog.class, intent).setup().get();
		enterLimit(details, R.id.edit_speed, "64");
		SharedPreferences log = app.getSharedPreferences(Constant.getLog(""), 0);
		assertEquals(64L, log.getLong("Allowed_speed", 0));
		assertEquals("64", text(details, R.id.speed_lim));
		assertFalse(log.contains("bl" + IP));
		assertEquals(details.getString(R.string.unlimited), text(details, R.id.palace));
	}
}
