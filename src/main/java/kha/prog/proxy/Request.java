package kha.prog.proxy;

import org.albetor.url.ParsedURL;
import org.albetor.url.URLParser;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A request read from a proxy client: the request line, the header lines and, when the headers
 * give a Content-length, the body. An absolute URL is split by URLParser; a CONNECT target is
 * "host:port".
 */
class Request {
	private final Connection client;
	private String command;
	private String url;
	private String protocol;
	private String host;
	private int port = -1;
	private String path;
	private final List<String> headers = new ArrayList<>();
	private byte[] body = new byte[0];

	Request(Connection client) {
		this.client = client;
	}

	/**
	 * Reads one line ending in LF (a CR before it is dropped), or null at the end of the stream
	 * when nothing was read.
	 */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				break;
			}
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		String s = line.toString("ISO-8859-1");
		if (s.endsWith("\r")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	void read(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null) {
			throw new EOFException("Client closed the connection");
		}
		String[] parts = line.trim().split(" +");
		if (parts.length < 2) {
			throw new IOException("Bad request line: " + line);
		}
		command = parts[0];
		url = parts[1];
		protocol = parts.length > 2 ? parts[2] : "HTTP/1.0";

		while ((line = readLine(in)) != null && line.length() > 0) {
			headers.add(line);
		}

		if (command.equals("CONNECT")) {
			int colon = url.lastIndexOf(':');
			if (colon <= 0) {
				throw new MalformedURLException(url);
			}
			host = url.substring(0, colon);
			port = parsePort(url.substring(colon + 1));
			path = null;
		} else if (url.indexOf("://") != -1) {
			ParsedURL parsed = URLParser.parse(url);
			host = parsed.getHost();
			port = parsed.getPort() == null ? 80 : parsePort(parsed.getPort());
			path = parsed.getPath() == null ? "/" : parsed.getPath();
			if (parsed.getQuery() != null) {
				path += "?" + parsed.getQuery();
			}
		}

		String length = getHeaderField("Content-length");
		if (length != null) {
			int n;
			try {
				n = Integer.parseInt(length);
			} catch (NumberFormatException e) {
				throw new IOException("Bad Content-length: " + length);
			}
			body = new byte[n];
			int off = 0;
			while (off < n) {
				int r = in.read(body, off, n - off);
				if (r == -1) {
					throw new EOFException("Request body cut short");
				}
				off += r;
			}
		}
	}

	private int parsePort(String s) throws MalformedURLException {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new MalformedURLException(url);
		}
	}

	/**
	 * The value of the first header with that name (compared case-insensitively), or null.
	 */
	String getHeaderField(String name) {
		for (String h : headers) {
			int colon = h.indexOf(':');
			if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return h.substring(colon + 1).trim();
			}
		}
		return null;
	}

	String getCommand() {
		return command;
	}

	String getURL() {
		return url;
	}

	String getHost() {
		return host;
	}

	int getPort() {
		return port;
	}

	/**
	 * The path and query of an absolute URL, "/" when it has none; null for CONNECT or a URL
	 * that is not absolute.
	 */
	String getPath() {
		return path;
	}

	/**
	 * Writes the request as an origin server expects it: the request line with the path, the
	 * client's headers less Proxy-Connection, a blank line and the body.
	 */
	void write(OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(command).append(' ').append(path).append(' ').append(protocol).append("\r\n");
		for (String h : headers) {
			if (!h.regionMatches(true, 0, "Proxy-Connection:", 0, 17)) {
				sb.append(h).append("\r\n");
			}
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}
}
