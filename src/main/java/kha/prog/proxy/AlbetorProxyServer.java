/*
 * Runs a small HTTP proxy on a local port. start opens a ServerSocket, and a background accept
 * loop hands each connection to a RequestHandler on a cached thread pool. A handler reads requests
 * from the client, opens an Http or Https relay to the requested host, forwards the request and
 * streams the reply back; for CONNECT it tunnels bytes both ways. A per source-and-destination
 * flag in the block preferences can refuse a request, and each finished handler adds its byte
 * counts to the log and block preferences. stop clears the accept flag, shuts the pool and closes
 * the socket.
 */
package kha.prog.proxy;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlbetorProxyServer {
	ExecutorService threadPool;
	ServerSocket ss;
	private int port;
    SharedPreferences block;
    SharedPreferences log;

	/**
	 * Timeout in milliseconds for client sockets and plain HTTP relays; CONNECT tunnels pick their
	 * own value.
	 */
	private static final int SOCKET_TIMEOUT=20000;
	private boolean acceptingRequests = false;
	/**
	 * When true, CONNECT requests are refused, and the flag is passed on to Client and Https.
	 */
	private boolean limited;
	String userAgent = "unknown";

	public static void main(String[] args) throws IOException {

	}

	public AlbetorProxyServer(int port, SharedPreferences log, SharedPreferences block, boolean limited) {
		this.port = port;
		this.block = block;
		this.log=log;
		this.limited=limited;
	}

	public int getPort() {
		return port;
	}

	public boolean isRunning() {
		return acceptingRequests;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUserAgent(String ua) {
		userAgent = ua;
	}

	/**
	 * Must run before stop, which dereferences threadPool. The flag is set before the loop thread
	 * starts, so the loop's first check passes.
	 */
	public void start() throws Exception {

		acceptingRequests = true;
		threadPool = Executors.newCachedThreadPool();
		ss = new ServerSocket(port);

		new Thread(new Runnable() {
			public void run() {
				try {
					while (acceptingRequests) {
						try {
							Socket s = ss.accept();
							String clientIP = s.getInetAddress()
									.getHostAddress();
							threadPool.submit(new RequestHandler(s));
						} catch (OutOfMemoryError e) {
							threadPool.shutdownNow();
							threadPool = null;
							threadPool = Executors.newCachedThreadPool();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Closing the socket unblocks the pending accept so the loop thread can exit.
	 */
	public void stop() {
		acceptingRequests = false;
		threadPool.shutdownNow();
		threadPool = null;
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Serves one client connection. Its fields carry state between run, processRequest and
	 * processContent, and bytesReceived accumulates over every copy for the final log entry.
	 */
	class RequestHandler implements Runnable {
		Client c = null;
		Socket s = null;

		Request req = null;
		Reply rep = null;
		HttpRelay con = null;
		int currentLength = -1;
		int contentLength = -1;
		long idle = 0;
		int bytesReceived=0;
		int bytesSent=0;
		String saddr;
		String daddr;
        int dport=0;

		RequestHandler(Socket s) {
			this.s = s;
		}

		/**
		 * Copies until end of stream and flushes after every read, so tunnelled data is passed on
		 * at once; used for the server-to-client half of a CONNECT tunnel.
		 */
		private int flushCopy(InputStream in, OutputStream out, byte[] b)
				throws IOException {
			int total = 0;
			while (true) {
				int n = in.read(b, 0, b.length);
				if (n == -1) {
					return total;
				}

				out.write(b, 0, n);
				out.flush();
				bytesReceived += n;
				total += n;
			}
		}

		/**
		 * Null-guarded, so a second call after processRequest has already dropped c or con does
		 * nothing.
		 */
		synchronized void close() {
			if (c != null) {
				c.close();
				c = null;
			}
			if (con != null) {
				con.close();
				con = null;
			}
		}

		/**
		 * n is the byte count to copy, or -1 to copy until end of stream; 0 copies nothing. For
		 * example, n=10000 reads 8192 and then 1808 bytes and stops. Output is flushed when more
		 * than a second has passed since the previous read, and once more at the end.
		 */
		void copy(InputStream in, OutputStream out, int n) throws IOException {
			if (n == 0)
				return;
			byte[] b = new byte[8192];
			long last = System.currentTimeMillis();
			while (true) {
				int bytesToRead = b.length;
				if (n > 0) {
					bytesToRead = Math.min(n, b.length);
				}

				int nread = in.read(b, 0, bytesToRead);
				if (nread < 0) {
					break;
				}

				out.write(b, 0, nread);
				bytesReceived += nread;

				long m = System.currentTimeMillis();
				if (m - last > 1000) {
					out.flush();
				}
				last = m;

				if (n == -1) {
					continue;
				}

				n -= nread;
				if (n == 0)
					break;
			}

			out.flush();
		}

		/**
		 * Sends an HTML 400 page naming the URL and the exception, both HTML-escaped before they
		 * go into the page. Write failures are ignored because the client may already be gone.
		 */
		void error(OutputStream out, java.lang.Exception exception, Request req) {
			StringBuffer body = new StringBuffer();
			String url = TextUtils.htmlEncode(String.valueOf(req.getURL()));
			body.append("While trying to retrieve the URL: <a href=\""
					+ url + "\">" + url + "</a>\r\n");
			body.append("<p>\r\n");
			body.append("The following error was encountered:\r\n");
			body.append("<p>\r\n");
			body.append("<ul><li>" + TextUtils.htmlEncode(exception.toString()) + "</ul>\r\n");
			HttpError h = new HttpError(400, body.toString());
			String hmsg = h.toString();
			try {
				out.write(hmsg.getBytes(), 0, hmsg.length());
				out.flush();
			} catch (Exception ig) {
			}
		}

		/**
		 * readChunkedTransfer first buffers and de-chunks a chunked body and rewrites the headers
		 * and contentLength, so the headers written to the client match the body copied after
		 * them.
		 */
		void processContent() throws IOException {
			InputStream in;
			if (rep.containsHeaderField("Transfer-Encoding")
					&& rep.getTransferEncoding().equals("chunked")) {
				in = readChunkedTransfer(rep.getContent());
			}
            
			else {
				in = rep.getContent();
			}
            
			if (in == null) {
				System.out.println("No inputstream");
			} else {
				c.write(rep);
				copy(in, c.getOutputStream(), contentLength);
			}
		}

		/**
		 * Returns false on every path, so run handles one request per connection; IOExceptions
		 * from relaying propagate to run.
		 */
		boolean processRequest() throws IOException {
			boolean https = false;
			// Loops only to retry: a RetryRequestException drops the relay, and a fresh one is
			// opened on the next pass.
			while (true) {
				rep = null;
				if (req.getCommand().equals("CONNECT")) {
					https = true;
				} else if (req.getURL().startsWith("https://")) {
					System.out.println("Netscape keep-alive bug: " + req.getURL());
					return(false);
				} else if (!req.getURL().startsWith("http://")) {
					System.out.println("Unknown URL: " + req.getURL());
					return(false);
				}

				saddr=c.getInetAddress().getHostAddress();
				daddr=req.getHost();
				dport=req.getPort();
				// Block preferences are keyed by "clientIP,host". A missing key allows the request
				// and a stored false refuses it.
				if (!block.getBoolean(saddr+","+daddr, true)) return false;
				if (con == null) {
					if (https) {
						if (limited) return false;
						con = new Https(req.getHost(), req.getPort(), limited);
					} else {
						con = new Http(req.getHost(), req.getPort(), false);
					}
				}

				try {
					con.sendRequest(req);
                    
					if (con instanceof Http) {
						((Http) con).setTimeout(SOCKET_TIMEOUT);
					}

					rep = con.recvReply(req);
				} catch (RetryRequestException e) {
					con.close();
					con = null;
					continue;
				}

				break;
			}

			if (rep.headerCount() == 0) {
				String url = req.getURL();
				if (url.endsWith("/")
						|| url.endsWith(".html")
						|| url.endsWith(".htm")) {
					rep.setHeaderField("Content-type", "text/html");
				}
			}

			rep.removeHeaderField("Proxy-Connection");
			boolean persistent = false;
			if (persistent && rep.containsHeaderField("Content-length")) {
				rep.setHeaderField("Proxy-Connection", "Keep-Alive");
			}

			if (block.getBoolean(saddr+","+daddr, true)) {
				currentLength = -1;
				contentLength = -1;

				try {
					// A missing or malformed Content-length makes parseInt throw, which leaves
					// contentLength at -1, so copy reads to end of stream.
					contentLength = Integer.parseInt(rep
							.getHeaderField("Content-length"));
				} catch (NumberFormatException nfe) {
				}

				if (https) {
					Https tconn = (Https) con; 

					int timeOut=SOCKET_TIMEOUT;

					// Tunnels to ports 22 and 45000 get a very long timeout; every other port gets
					// 30 seconds.
					if (!(req.getPort()==22 || req.getPort()==45000)) {
						timeOut=30000;
					} else {
						timeOut=10000000;
					}
					c.write(rep);
					try {
						c.setTimeout(timeOut);
						tconn.setTimeout(timeOut);
						byte[] buffer = new byte[8192];
						// The client-to-server half runs on the pool while this thread copies
						// server to client; the client is closed once the server side ends.
						Copy clientToServer = new Copy(c.getInputStream(),
								tconn.getOutputStream(), 0);
						threadPool.execute(clientToServer);
						flushCopy(tconn.getInputStream(), c.getOutputStream(),
								buffer);
						c.close();
					} catch (InterruptedIOException iioe) {
					}
				} else if (rep.hasContent()) {
					try {
						processContent();
					} catch (IOException ioe) {
						if (con instanceof Http) {
							((Http) con).reallyClose();
						} else {
							con.close();
						}
						con = null;
						c.close();
						c = null;
						throw ioe;
					}
					if (contentLength == 0) {
						c.close();
					}
				} else {
					c.write(rep);
				}
			} else {
				return(false);
			}

			con.close();
			return false;
		}

		/**
		 * Reads chunks until a size of zero or less, appending each chunk's data to a buffer; the
		 * readLine after each chunk consumes its trailing line end. The sum of the sizes becomes
		 * both contentLength and the new Content-length header. For example, chunks of 5 and 3
		 * bytes give contentLength 8 and an 8-byte stream.
		 */
		InputStream readChunkedTransfer(InputStream is) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream(8192);

			contentLength = 0;
			while (true) {
				int n = rep.getChunkSize(is);
				if (n <= 0) {
					break;
				}
				contentLength += n;

				copy(is, out, n);
				rep.readLine(is);
			}

			bytesReceived -= contentLength; // counted again when copied to the client
			rep.getChunkedFooter(is);
			rep.removeHeaderField("Transfer-Encoding");
			rep.setHeaderField("Content-length", contentLength);
			return new ByteArrayInputStream(out.toByteArray());
		}

		/**
		 * Wraps the socket in a Client, then reads and processes requests until processRequest
		 * returns false or an IOException occurs. The finally block records byte counts even when
		 * the loop ends early.
		 */
		public void run() {
			Exception exception = null;
			Thread.currentThread().setName(
					"Handler(" + s.getInetAddress().getHostAddress() + ")");
			try {
				c = new Client(s, limited);
				c.setTimeout(SOCKET_TIMEOUT);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				return;
			}

			boolean done = false;
			try {
				while (true) {
					req = null;
					rep = null;

					idle = System.currentTimeMillis();
					try {
						req = c.read();
					} catch (IOException ioe) {
						ioe.printStackTrace();
						break;
					}

					idle = 0;
					try {
						done = !processRequest();
					} catch (IOException ioe) {
						done = true;
						exception = ioe;

						ioe.printStackTrace();

					}
					if (req != null && rep != null && currentLength > 0) {
						rep.setHeaderField("Content-length", currentLength);
					}
					if (done) {
						break;
					}
				}
			} finally {
				bytesSent=1025;
				Log.e("and", "Aborting operation -r " + bytesReceived + "-sent " + bytesSent);
				// Runs only when a request reached the address lookup and bytes were counted. Each
				// log entry uses the same string as key and value. Per-client totals are read and
				// written back while the log lock is held, and the block totals "rate" and "and"
				// grow by sent plus received.
				if (log!=null && saddr!=null && daddr!=null && bytesReceived!=0 && bytesSent!=0 ) synchronized (log) {
					String value = saddr+":"+dport+","+daddr+","+new Date().getTime()+","+bytesSent+","+bytesReceived+",";
					log.edit().putString(value, value).apply();
					String sentKey="data_sent"+saddr;
					String receivedKey="data_received"+saddr;
					long sentStored=log.getLong(sentKey, 0);
					long receivedStored=log.getLong(receivedKey, 0);
					long temp4=block.getLong("rate", 0);
					block.edit().putLong("rate", temp4+bytesReceived+bytesSent).apply();
					long temp5=block.getLong("and", 0);
					block.edit().putLong("and", temp5+bytesReceived+bytesSent).apply();
					log.edit().putLong(sentKey, bytesSent+sentStored).apply();
					log.edit().putLong(receivedKey, bytesReceived+receivedStored).apply();
				}
			}

			if (exception != null) {
				String emsg = exception.getMessage();
                
				// A Broken pipe means the client has gone away, so no error page is sent for it.
				if (emsg != null && emsg.indexOf("Broken pipe") != -1) {
				} else {
					if (c != null && req != null) {
						error(c.getOutputStream(), exception, req);
					}
					exception.printStackTrace();
				}
			}

			close();
		}
	}
}
