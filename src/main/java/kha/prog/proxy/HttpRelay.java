/*
 * Relay contract: send a request, receive its reply, close; both transfer steps may throw
 * RetryRequestException.
 */
package kha.prog.proxy;

import java.io.IOException;

public interface HttpRelay {

	void sendRequest(Request r) throws IOException, RetryRequestException;

	void close();

	Reply recvReply(Request r) throws IOException, RetryRequestException;

}
