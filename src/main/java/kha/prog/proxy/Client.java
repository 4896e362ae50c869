/*
 * Connection subclass that wraps the inherited streams in buffers; read parses a Request bound to
 * this client from the input, and write sends a Reply to the output.
 */
package kha.prog.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Client extends Connection {
	Client(Socket s, boolean allocateBuffer) throws IOException {

		super(s, allocateBuffer);
		in = new BufferedInputStream(in);
		out = new BufferedOutputStream(out);

	}

	Request read() throws IOException {

		Request request = new Request(this);
		request.read(getInputStream());

		return request;
	}

	void write(Reply reply) throws IOException {
		reply.write(getOutputStream());
	}
}
