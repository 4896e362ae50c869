package kha.prog.proxy;

import java.io.IOException;

/**
 * The upstream end of a CONNECT tunnel: connects to host:port; the caller then copies bytes
 * both ways through getInputStream and getOutputStream.
 */
class Https extends Connection implements HttpRelay {

	/**
	 * limited is not used: the caller opens no tunnel while limited.
	 */
	Https(String host, int port, boolean limited) throws IOException {
		super(host, port);
	}

	/**
	 * Nothing is sent: the CONNECT request ends at the proxy.
	 */
	public void sendRequest(Request r) {
	}

	public Reply recvReply(Request r) {
		return new Reply("HTTP/1.0 200 Connection established");
	}
}
