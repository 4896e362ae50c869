package kha.prog.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * One socket and its two streams. Subclasses may rewrap in and out (Client wraps them in buffers).
 */
public class Connection {
	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;

	/**
	 * Takes the socket's own streams. allocateBuffer is not used here: a subclass that wants
	 * buffered streams wraps in and out itself.
	 */
	Connection(Socket s, boolean allocateBuffer) throws IOException {
		socket = s;
		in = s.getInputStream();
		out = s.getOutputStream();
	}

	/**
	 * Connects to host:port.
	 */
	Connection(String host, int port) throws IOException {
		this(new Socket(host, port), false);
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public void setTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
