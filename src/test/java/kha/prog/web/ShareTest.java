package kha.prog.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import c2.MirrorService;
import c2.NotifListener;
import c2.ShareItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<ActivityShare> screen;
	DatagramSocket peer;

	@Before
	public void reset() throws Exception {
		NotifListener.queue.clear();
		NotifListener.connected = false;
		ActivityShare.rootUri = "";
		peer = new DatagramSocket(new InetSocketAddress("192.168.49.1", 60111));
		peer.setSoTimeout(5000);
	}

	@After
	public void close() {
		if (screen != null) screen.destroy();
		peer.close();
		NotifListener.queue.clear();
		ActivityShare.rootUri = "";
		ActivityShare.rootResolver = null;
	}

	ActivityShare open(Intent intent) {
		screen = Robolectric.buildActivity(ActivityShare.class, intent).setup();
		return screen.get();
	}

	@Test
	public void discoveryListsAnsweringHostAndTapQueuesIt() throws Exception {
		ActivityShare share = open(new Intent());
		DatagramPacket ping = new DatagramPacket(new byte[1024], 1024);
		peer.receive(ping);
		assertEquals("echo", new JSONObject(new String(ping.getData(), 0, ping.getLength())).getString("key"));
		peer.send(new DatagramPacket(new byte[] {1}, 1, ping.getSocketAddress()));
		ListView list = share.findViewById(android.R.id.list);
		for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("192.168.49.1", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		assertEquals("192.168.49.1", NotifListener.queue.peek().host);
		assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
	}

	@Test
	public void chooserChoicesStoreTheirRootUri() {
		String[] actions = {Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE};
		for (int which = 0; which < 2; which++) {
			ActivityShare share = open(new Intent());
			ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("Share file", chooser.getItems()[0]);
			assertEquals("Select folder", chooser.getItems()[1]);
			chooser.clickOnItem(which);
			Intent asked = shadowOf(share).getNextStartedActivity();
			assertEquals(actions[which], asked.getAction());
			Uri picked = Uri.parse("content://docs/tree/" + which);
			shadowOf(share).receiveResult(asked, Activity.RESULT_OK,
					new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
			assertEquals(picked.toString(), app.getSharedPreferences("file_share", 0).getString("root_uri", ""));
			screen.destroy();
		}
		assertEquals("content://docs/tree/1", ActivityShare.rootUri);
		screen = null;
	}

	@Test
	public void saveCopiesFileToChosenPlaceAndRemovesTemporaryFile() throws Exception {
		File temp = File.createTempFile("shared", ".txt");
		Files.write(temp.toPath(), "hello".getBytes());
		ActivityShare share = open(new Intent().putExtra("file_path", temp.getPath()).putExtra("file_name", "a.txt"));
		Intent asked = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
		assertEquals("a.txt", asked.getStringExtra(Intent.EXTRA_TITLE));

		shadowOf(share).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/none")));
		assertEquals("Error saving file.", ShadowToast.getTextOfLatestToast());
		assertTrue(temp.exists());

		Uri place = Uri.parse("content://docs/doc/1");
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(place, saved);
		shadowOf(share).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(place));
		assertEquals("hello", saved.toString());
		assertFalse(temp.exists());
		assertEquals("File saved successfully!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareDeliveredAgainServesNewFileOnceOn4141() throws Exception {
		Uri old = Uri.parse("content://files/old"), now = Uri.parse("content://files/new");
		shadowOf(app.getContentResolver()).registerInputStream(old, new ByteArrayInputStream("old".getBytes()));
		shadowOf(app.getContentResolver()).registerInputStream(now, new ByteArrayInputStream("new file".getBytes()));
		ActivityShare share = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, old));
		screen.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, now));
		String reply = fetch("new file");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(reply, reply.contains("Content-Type:text/plain\r\nContent-Length:8\r\n"));
		assertTrue(reply, reply.endsWith("\r\n\r\nnew file"));
		for (int i = 0; i < 100 && !share.isFinishing(); i++) Thread.sleep(20);
		assertTrue(share.isFinishing());
		try {
			new Socket("127.0.0.1", 4141).close();
			fail("served twice");
		} catch (java.net.ConnectException expected) {
		}
	}

	@Test
	public void freshShareServedWithoutChooserAndPortFreedOnDestroy() throws Exception {
		Uri file = Uri.parse("content://files/a");
		shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("a file".getBytes()));
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file);
		open(send);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		screen.newIntent(new Intent().putExtra("media", true));
		assertTrue(fetch("a file").endsWith("\r\n\r\na file"));
		screen.destroy();
		ActivityShare share = open(send);
		java.lang.reflect.Field bound = ActivityShare.class.getDeclaredField("serverSocket");
		bound.setAccessible(true);
		for (int i = 0; i < 100 && bound.get(share) == null; i++) Thread.sleep(20);
		screen.destroy();
		screen = null;
		try {
			new Socket("127.0.0.1", 4141).close();
			fail("still listening");
		} catch (java.net.ConnectException expected) {
		}
	}

	String fetch(String end) throws Exception {
		Socket client = null;
		for (int i = 0; client == null; i++) {
			try {
				client = new Socket("127.0.0.1", 4141);
			} catch (java.net.ConnectException e) {
				if (i > 100) throw e;
				Thread.sleep(20);
			}
		}
		client.setSoTimeout(5000);
		client.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
		InputStream in = client.getInputStream();
		StringBuilder reply = new StringBuilder();
		while (!reply.toString().endsWith(end) && reply.length() < 1000) {
			int c;
			try {
				c = in.read();
			} catch (java.net.SocketTimeoutException e) {
				break;
			}
			if (c < 0) break;
			reply.append((char) c);
		}
		client.close();
		return reply.toString();
	}

	@Test
	public void mediaConsentStartsMirrorServiceThatHoldsProjectionUntilStop() {
		ActivityShare share = open(new Intent().putExtra("media", true));
		Intent asked = shadowOf(share).getNextStartedActivity();
		assertNotNull(asked);
		List<Integer> calls = new ArrayList<>();
		Binder projection = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				calls.add(code);
				return true;
			}
		};
		Bundle extras = new Bundle();
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
		shadowOf(share).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtras(extras));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MirrorService.class.getName(), started.getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, started.getIntExtra("RESULT_CODE", 0));

		org.robolectric.android.controller.ServiceController<MirrorService> mirror =
				Robolectric.buildService(MirrorService.class, started).create().startCommand(0, 1);
		assertNotNull(shadowOf(mirror.get()).getLastForegroundNotification());
		assertNotNull(MirrorService.projection);
		assertEquals(1, calls.size());
		mirror.destroy();
		assertNull(MirrorService.projection);
		assertEquals(2, calls.size());
	}

	@Test
	public void postedNotificationReachesQueuedHostAsJson() throws Exception {
		NotifListener.queue.add(new ShareItem("", "192.168.49.1"));
		Notification n = new Notification.Builder(app, "c").setContentTitle("Hi").setContentText("There").build();
		StatusBarNotification sbn = new StatusBarNotification(app.getPackageName(), app.getPackageName(), 7, null,
				Process.myUid(), 0, 0, n, UserHandle.getUserHandleForUid(Process.myUid()), 0);
		Robolectric.buildService(NotifListener.class).create().get().onNotificationPosted(sbn);
		DatagramPacket got = new DatagramPacket(new byte[1024], 1024);
		peer.receive(got);
		JSONObject json = new JSONObject(new String(got.getData(), 0, got.getLength()));
		assertEquals(sbn.getKey(), json.getString("key"));
		assertEquals("Hi", json.getString("title"));
		assertEquals("There", json.getString("text"));
	}
}
