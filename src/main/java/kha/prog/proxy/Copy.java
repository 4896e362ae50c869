/*
 * Pumps bytes from in to out in 8192-byte chunks, flushing after each write, until end of stream,
 * adding each chunk to bytesCopied, which starts at startCount. Any error ends the copy; errors
 * mentioning "Socket closed" or "timed out" stay silent, others print a stack trace. Neither
 * stream is closed here.
 */
package kha.prog.proxy;

import java.io.InputStream;
import java.io.OutputStream;

class Copy implements Runnable {

	Copy(InputStream in, OutputStream out, int startCount) {

		this.in = in;
		this.out = out;
		this.bytesCopied = startCount;
	}

	public void run() {
		int bytes;
		byte buffer[] = new byte[8192];

		try {
			while (true) {

				bytes = in.read(buffer, 0, buffer.length);

				if (bytes != -1) {

					out.write(buffer, 0, bytes);
					out.flush();
					bytesCopied += bytes;

				} else {

					out.flush();

					return;
				}
			}
		} catch (Throwable t) {

			String errorMessage = t.toString();

			if (errorMessage.indexOf("Socket closed") == -1
					&& !errorMessage.contains("timed out"))

				t.printStackTrace();
		}
	}

	// store variables:
	InputStream in = null;
	OutputStream out = null;
	int bytesCopied = 0;
}
