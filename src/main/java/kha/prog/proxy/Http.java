package kha.prog.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * The upstream connection for one plain http request: connects to host:port, sends the request
 * with its path and reads the reply, whose body is read from this connection's input stream.
 */
class Http extends Connection implements HttpRelay {

	/**
	 * persistent is not used: the connection serves one request and is then closed.
	 */
	Http(String host, int port, boolean persistent) throws IOException {
		super(host, port);
		in = new BufferedInputStream(in);
		out = new BufferedOutputStream(out);
	}

	public void sendRequest(Request r) throws IOException {
		r.write(out);
	}

	public Reply recvReply(Request r) throws IOException {
		return new Reply(in, r.getCommand().equals("HEAD"));
	}

	public void close() {
		reallyClose();
	}

	void reallyClose() {
		super.close();
	}
}
