package kha.prog.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A reply: the status line, the header fields (names compared case-insensitively, order kept)
 * and the stream the body is read from.
 */
class Reply {
	private String statusLine;
	private int statusCode = -1;
	private final List<String[]> headers = new ArrayList<>();
	private InputStream content;

	/**
	 * A reply with no header fields and no content.
	 */
	Reply(String statusLine) {
		setStatusLine(statusLine);
	}

	/**
	 * Reads the status line and the header fields from in; the body, if any, is what follows
	 * in the same stream. A reply to HEAD has no content.
	 */
	Reply(InputStream in, boolean head) throws IOException {
		String line = readLine(in);
		if (line == null) {
			throw new IOException("No reply from server");
		}
		setStatusLine(line);
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.add(new String[]{line.substring(0, colon).trim(),
						line.substring(colon + 1).trim()});
			}
		}
		content = head ? null : in;
	}

	private void setStatusLine(String line) {
		statusLine = line;
		String[] parts = line.trim().split(" +");
		if (parts.length > 1) {
			try {
				statusCode = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
			}
		}
	}

	boolean containsHeaderField(String name) {
		return getHeaderField(name) != null;
	}

	String getHeaderField(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				return h[1];
			}
		}
		return null;
	}

	/**
	 * Replaces the value of the first field with that name, or adds the field at the end.
	 */
	void setHeaderField(String name, String value) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				h[1] = value;
				return;
			}
		}
		headers.add(new String[]{name, value});
	}

	void setHeaderField(String name, int value) {
		setHeaderField(name, String.valueOf(value));
	}

	void removeHeaderField(String name) {
		Iterator<String[]> it = headers.iterator();
		while (it.hasNext()) {
			if (it.next()[0].equalsIgnoreCase(name)) {
				it.remove();
			}
		}
	}

	int headerCount() {
		return headers.size();
	}

	/**
	 * The Transfer-Encoding field in lower case, or null.
	 */
	String getTransferEncoding() {
		String te = getHeaderField("Transfer-Encoding");
		return te == null ? null : te.toLowerCase();
	}

	/**
	 * Whether a body follows the header: not for a reply without a stream (a tunnel, or a
	 * reply to HEAD), nor for the statuses that never carry one (1xx, 204, 304).
	 */
	boolean hasContent() {
		return content != null && statusCode / 100 != 1 && statusCode != 204 && statusCode != 304;
	}

	InputStream getContent() {
		return content;
	}

	String readLine(InputStream in) throws IOException {
		return Request.readLine(in);
	}

	/**
	 * Reads a chunk-size line and returns the size, or -1 at the end of the stream.
	 */
	int getChunkSize(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null) {
			return -1;
		}
		int semi = line.indexOf(';');
		if (semi != -1) {
			line = line.substring(0, semi);
		}
		try {
			return Integer.parseInt(line.trim(), 16);
		} catch (NumberFormatException e) {
			throw new IOException("Bad chunk size: " + line);
		}
	}

	/**
	 * Reads the trailer lines after the last chunk, up to and including the blank line, and
	 * returns them.
	 */
	String getChunkedFooter(InputStream in) throws IOException {
		StringBuilder footer = new StringBuilder();
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			footer.append(line).append("\r\n");
		}
		return footer.toString();
	}

	/**
	 * Writes the status line, the header fields and the blank line that ends them, and flushes.
	 */
	void write(OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(statusLine).append("\r\n");
		for (String[] h : headers) {
			sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
		out.flush();
	}
}
