package socks;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

import socks.server.ServerAuthenticator;

/**
 * Serves one SOCKS5 client: CONNECT only, with the block rule, the limit and the usage records
 * of kha.prog.proxy.AlbetorProxyServer. The app's own variant of jsocks' class of this name.
 */
public class ProxyServer implements Runnable {
	private final ServerAuthenticator auth;
	private final Socket sock;
	private final SharedPreferences log;
	private final SharedPreferences block;
	private final boolean limited;
	private Socket remote;
	private long sent = 0;
	private long received = 0;

	public ProxyServer(ServerAuthenticator auth, Socket s, SharedPreferences log,
			SharedPreferences block, boolean limited) {
		this.auth = auth;
		this.sock = s;
		this.log = log;
		this.block = block;
		this.limited = limited;
	}

	public void run() {
		String saddr = sock.getInetAddress().getHostAddress();
		String daddr = null;
		int dport = 0;
		try {
			ServerAuthenticator session = auth.startSession(sock);
			if (session == null) {
				return;
			}
			InputStream in = session.getInputStream();
			OutputStream out = session.getOutputStream();

			ProxyMessage msg = new Socks5Message(in, false);
			if (msg.command != CProxy.SOCKS_CMD_CONNECT) {
				reply(out, CProxy.SOCKS_CMD_NOT_SUPPORTED);
				return;
			}
			String host = msg.host != null ? msg.host : msg.ip.getHostAddress();
			if (!block.getBoolean(saddr + "," + host, true)
					|| (limited && msg.port == 443)) {
				reply(out, CProxy.SOCKS_BADCONNECT);
				return;
			}
			try {
				remote = new Socket(host, msg.port);
			} catch (ConnectException e) {
				reply(out, CProxy.SOCKS_CONNECTION_REFUSED);
				return;
			} catch (IOException e) {
				reply(out, CProxy.SOCKS_HOST_UNREACHABLE);
				return;
			}
			daddr = host;
			dport = msg.port;
			new Socks5Message(CProxy.SOCKS_SUCCESS, remote.getLocalAddress(),
					remote.getLocalPort()).write(out);
			out.flush();

			final InputStream remoteIn = remote.getInputStream();
			final OutputStream clientOut = out;
			Thread back = new Thread(new Runnable() {
				public void run() {
					received = pipe(remoteIn, clientOut);
					close();
				}
			});
			back.start();
			sent = pipe(in, remote.getOutputStream());
			close();
			back.join();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		} finally {
			close();
			if (log != null && daddr != null && (sent != 0 || received != 0)) {
				record(saddr, daddr, dport);
			}
		}
	}

	/**
	 * A failure reply, with the address 0.0.0.0 and port 0.
	 */
	private static void reply(OutputStream out, int code) throws IOException {
		new Socks5Message(code, InetAddress.getByAddress(new byte[4]), 0).write(out);
		out.flush();
	}

	/**
	 * Copies until either end closes and returns the number of bytes copied.
	 */
	private static long pipe(InputStream in, OutputStream out) {
		long total = 0;
		byte[] b = new byte[8192];
		try {
			int n;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
				out.flush();
				total += n;
			}
		} catch (IOException e) {
		}
		return total;
	}

	private synchronized void close() {
		try {
			sock.close();
		} catch (IOException e) {
		}
		if (remote != null) {
			try {
				remote.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The records AlbetorProxyServer writes when a request ends.
	 */
	private void record(String saddr, String daddr, int dport) {
		synchronized (log) {
			String value = saddr + ":" + dport + "," + daddr + "," + new Date().getTime() + ","
					+ sent + "," + received + ",";
			log.edit().putString(value, value).apply();
			String sentKey = "data_sent" + saddr;
			String receivedKey = "data_received" + saddr;
			log.edit().putLong(sentKey, log.getLong(sentKey, 0) + sent).apply();
			log.edit().putLong(receivedKey, log.getLong(receivedKey, 0) + received).apply();
			block.edit().putLong("rate", block.getLong("rate", 0) + sent + received).apply();
			block.edit().putLong("and", block.getLong("and", 0) + sent + received).apply();
		}
	}
}
