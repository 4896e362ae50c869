package kha.prog.proxy;

/**
 * A whole HTTP reply carrying an HTML error page.
 */
class HttpError {
	private final int code;
	private final String body;

	HttpError(int code, String body) {
		this.code = code;
		this.body = body;
	}

	private static String reason(int code) {
		switch (code) {
			case 400:
				return "Bad Request";
			case 403:
				return "Forbidden";
			case 404:
				return "Not Found";
			case 502:
				return "Bad Gateway";
			default:
				return "Error";
		}
	}

	public String toString() {
		String status = code + " " + reason(code);
		String html = "<html><head><title>" + status + "</title></head>\r\n"
				+ "<body><h1>" + status + "</h1>\r\n"
				+ body
				+ "</body></html>\r\n";
		return "HTTP/1.0 " + status + "\r\n"
				+ "Content-type: text/html\r\n"
				+ "Content-length: " + html.getBytes().length + "\r\n"
				+ "\r\n"
				+ html;
	}
}
