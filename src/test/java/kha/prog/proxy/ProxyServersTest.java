package kha.prog.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kha.prog.mikrotik.service;
import org.albetor.url.ParsedURL;
import org.albetor.url.URLConstants;
import org.albetor.url.URLParser;

/** The HTTP proxy on 8282 and the SOCKS5 server on 8181, driven through the hotspot service. */
@RunWith(RobolectricTestRunner.class)
public class ProxyServersTest {
	static final String ME = "127.0.0.1";
	final Context app = RuntimeEnvironment.getApplication();
	final SharedPreferences log = app.getSharedPreferences("log", 0), block = app.getSharedPreferences("block", 0);
	ServiceController<service> controller;
	Site site;

	interface Answer { void on(OutputStream out) throws Exception; }

	/** The remote site on loopback: each connection's request head goes to heads, then the answer is sent. */
	static class Site extends Thread {
		final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final BlockingQueue<String> heads = new LinkedBlockingQueue<>();
		final Answer answer;

		Site(Answer answer) throws Exception {
			this.answer = answer;
			setDaemon(true);
			start();
		}

		public void run() {
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					StringBuilder head = new StringBuilder();
					for (String l; (l = in.readLine()) != null && !l.isEmpty(); ) head.append(l).append('\n');
					heads.add(head.toString());
					answer.on(s.getOutputStream());
				} catch (Exception e) {
				}
			}
		}
	}

	void start(boolean paid, Answer answer) throws Exception {
		if (paid) app.getSharedPreferences("pro_pref", 0).edit().putBoolean("any", true).commit();
		site = new Site(answer);
		controller = Robolectric.buildService(service.class, new Intent(app, service.class)).create();
		waitFor(() -> { try { new Socket(ME, 8181).close(); return true; } catch (Exception e) { return false; } });
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) controller.destroy();
		if (site != null) site.ss.close();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) Thread.sleep(100);
	}

	static Answer reply(String text) {
		return out -> out.write(text.getBytes());
	}

	/** Sends text to the proxy port and returns all it answers until it closes. */
	static String proxy(String text) throws Exception {
		try (Socket s = new Socket(ME, 8282)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(text.getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	/** A SOCKS5 no-auth CONNECT to 127.0.0.1:port; reply[1] is the server's reply code. */
	static Socket socks(int port, byte[] reply) throws Exception {
		Socket s = new Socket(ME, 8181);
		s.setSoTimeout(10000);
		s.getOutputStream().write(new byte[]{5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
		InputStream in = s.getInputStream();
		assertEquals(5, in.read());
		assertEquals(0, in.read());
		assertEquals(10, in.readNBytes(reply, 0, 10));
		return s;
	}

	String entry(int port) {
		for (String k : log.getAll().keySet()) if (k.startsWith(ME + ":" + port + "," + ME + ",")) return k;
		return null;
	}

	/** Waits for the five usage records a finished connection writes. */
	void awaitUsage(int port) throws Exception {
		waitFor(() -> entry(port) != null && log.getLong("data_sent" + ME, 0) * log.getLong("data_received" + ME, 0)
				* block.getLong("rate", 0) * block.getLong("and", 0) != 0);
	}

	void assertUsage(int port, long sent, long received) throws Exception {
		awaitUsage(port);
		String[] e = String.valueOf(entry(port)).split(",");
		assertEquals(sent + "," + received, e[e.length - 2] + "," + e[e.length - 1]);
		assertEquals(sent, log.getLong("data_sent" + ME, 0));
		assertEquals(received, log.getLong("data_received" + ME, 0));
		assertEquals(sent + received, block.getLong("rate", 0));
		assertEquals(sent + received, block.getLong("and", 0));
	}

	@Test
	public void httpGetIsRelayedAndUsageRecorded() throws Exception {
		start(false, reply("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nX-Site: yes\r\n\r\nhello"));
		String got = proxy("GET http://127.0.0.1:" + site.ss.getLocalPort()
				+ "/path?q=1 HTTP/1.1\r\nHost: here\r\nProxy-Connection: keep-alive\r\n\r\n");
		assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nX-Site: yes\r\n\r\nhello", got);
		assertEquals("GET /path?q=1 HTTP/1.1\nHost: here\n", site.heads.poll());
		assertUsage(site.ss.getLocalPort(), 1025, 5);
	}

	@Test
	public void chunkedReplyArrivesWholeAndIsCountedOnce() throws Exception {
		start(false, reply("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6; x=1\r\n world\r\n0\r\n\r\n"));
		String got = proxy("GET http://127.0.0.1:" + site.ss.getLocalPort() + "/ HTTP/1.1\r\n\r\n");
		assertEquals("HTTP/1.1 200 OK\r\nContent-length: 11\r\n\r\nhello world", got);
		assertUsage(site.ss.getLocalPort(), 1025, 11);
	}

	@Test
	public void socksConnectRelaysBothWaysAndUsageRecorded() throws Exception {
		start(false, reply("pong\n"));
		byte[] reply = new byte[10];
		try (Socket s = socks(site.ss.getLocalPort(), reply)) {
			assertEquals(0, reply[1]);
			s.getOutputStream().write("ping\n\n".getBytes());
			assertEquals("pong\n", new String(s.getInputStream().readAllBytes()));
		}
		assertEquals("ping\n", site.heads.poll());
		assertUsage(site.ss.getLocalPort(), 6, 5);
	}

	@Test
	public void blockedHostIsNotContacted() throws Exception {
		start(false, reply("HTTP/1.0 200 OK\r\n\r\nsecret"));
		block.edit().putBoolean(ME + "," + ME, false).commit();
		int port = site.ss.getLocalPort();
		assertEquals("", proxy("GET http://127.0.0.1:" + port + "/ HTTP/1.0\r\n\r\n"));
		byte[] reply = new byte[10];
		socks(port, reply).close();
		assertEquals("SOCKS: not allowed by ruleset", 2, reply[1]);
		assertNull(site.heads.poll(300, TimeUnit.MILLISECONDS));
		assertTrue(log.getAll().isEmpty());
	}

	@Test
	public void limitedRefusesConnectAndSocks443() throws Exception {
		start(false, reply("pong\n"));
		assertEquals("", proxy("CONNECT 127.0.0.1:" + site.ss.getLocalPort() + " HTTP/1.1\r\n\r\n"));
		byte[] reply = new byte[10];
		socks(443, reply).close();
		assertEquals(2, reply[1]);
		assertNull(site.heads.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void paidConnectTunnelsAndCountsWhenClientClosesFirst() throws Exception {
		start(true, out -> {
			out.write("pong\n".getBytes());
			for (int i = 0; i < 100; i++, Thread.sleep(50)) out.write("more".getBytes());
		});
		int port = site.ss.getLocalPort();
		try (Socket s = new Socket(ME, 8282)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\n\r\nping\n\n").getBytes());
			assertEquals("HTTP/1.0 200 Connection established\r\n\r\npong\n",
					new String(s.getInputStream().readNBytes(44)));
		}
		assertEquals("ping\n", site.heads.poll(5, TimeUnit.SECONDS));
		awaitUsage(port);
		assertTrue(log.getLong("data_received" + ME, 0) >= 5);
		byte[] reply = new byte[10];
		socks(443, reply).close();
		assertEquals("paid: 443 is tried", 5, reply[1]);
	}

	@Test
	public void unknownSchemeClosesAndUnreachableSiteGetsErrorPage() throws Exception {
		start(false, reply("HTTP/1.0 200 OK\r\n\r\n"));
		assertEquals("", proxy("GET ftp://127.0.0.1:" + site.ss.getLocalPort() + "/f HTTP/1.0\r\n\r\n"));
		assertNull(site.heads.poll(300, TimeUnit.MILLISECONDS));
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		String page = proxy("GET http://127.0.0.1:" + closed + "/x HTTP/1.0\r\n\r\n");
		assertTrue(page, page.startsWith("HTTP/1.0 400 Bad Request\r\nContent-type: text/html\r\n"));
		assertTrue(page, page.contains("<a href=\"http://127.0.0.1:" + closed + "/x\">") && page.contains("Connection refused"));
	}

	@Test
	public void requestParsesAbsoluteUrlsAndRejectsMalformedOnes() throws Exception {
		Request r = new Request(null);
		r.read(new ByteArrayInputStream("GET http://example.test?a=1 HTTP/1.0\r\n\r\n".getBytes()));
		assertEquals("example.test:80 /?a=1", r.getHost() + ":" + r.getPort() + " " + r.getPath());
		for (String line : new String[]{"GET http:// HTTP/1.0", "GET http://h:x/ HTTP/1.0", "CONNECT h HTTP/1.0"}) {
			try {
				new Request(null).read(new ByteArrayInputStream((line + "\r\n\r\n").getBytes()));
				fail(line);
			} catch (MalformedURLException expected) {
			}
		}
		ParsedURL u = URLParser.parse("http://h:8080/p?q");
		u.remove(URLConstants.Part.PORT);
		assertEquals("h /p q", u.getHost() + " " + u.getPath() + " " + u.getQuery());
	}
}
