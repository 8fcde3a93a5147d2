/*
 * Stand-in helper: the wire forms of the stand-in servers (StandInServer). It reads a request
 * (query, url-encoded form and multipart form bodies, the PHPSESSID cookie, the REST method
 * override) and writes answers as JSON or XML trees, CSV lines or bytes. Failures travel as
 * Wire.Fail and reach the client as an HTTP status with the "Error code" and "Comp code" headers
 * that the app's response classes read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Wire {
	private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

	/** An answer other than success: status, then the two code headers. */
	static final class Fail extends RuntimeException {
		final int status;
		final String errorCode;
		final String compCode;

		Fail(int status, String errorCode, String compCode) {
			super(status + " " + errorCode + "." + compCode);
			this.status = status;
			this.errorCode = errorCode;
			this.compCode = compCode;
		}
	}

	final HttpExchange ex;
	/** The HTTP method, or the rest_method the request asks for instead. */
	final String method;
	/** The decoded request path. */
	final String path;
	final Map<String, String> params = new LinkedHashMap<>();
	/** The content of the multipart part named "file", or null. */
	byte[] file;

	Wire(HttpExchange ex) throws IOException {
		this.ex = ex;
		path = ex.getRequestURI().getPath();
		parse(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, StandardCharsets.ISO_8859_1));
		} else if (type.startsWith("multipart/form-data")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
			multipart(body, "--" + boundary.replace("\"", ""));
		}
		String override = params.get("rest_method");
		method = (override != null ? override : ex.getRequestMethod()).toUpperCase();
	}

	private void parse(String query) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** Parts are split at the boundary; each has headers, an empty line, then its content. */
	private void multipart(byte[] body, String boundary) {
		byte[] mark = boundary.getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, mark, 0);
		while (at >= 0) {
			int start = at + mark.length + 2;
			int next = indexOf(body, mark, start);
			if (next < 0 || start >= body.length) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd > 0 && headerEnd < next) {
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
				Matcher name = PART_NAME.matcher(headers);
				if (name.find()) {
					if ("file".equals(name.group(1))) {
						file = content;
					} else {
						params.putIfAbsent(name.group(1), new String(content, StandardCharsets.UTF_8));
					}
				}
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] mark, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - mark.length; i++) {
			for (int j = 0; j < mark.length; j++) {
				if (data[i + j] != mark[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	String param(String name) {
		return params.get(name);
	}

	String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	String cookie() {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String line : cookies) {
				for (String c : line.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && "PHPSESSID".equals(kv[0])) {
						return kv[1];
					}
				}
			}
		}
		return null;
	}

	/** The host the client addressed, without the port. */
	String host() {
		String host = header("Host");
		if (host == null) {
			return ex.getLocalAddress().getAddress().getHostAddress();
		}
		return host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.split(":")[0];
	}

	boolean xml() {
		return "xml".equalsIgnoreCase(param("format"));
	}

	void setCookie(String session) {
		ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
	}

	/** A tree of maps, lists and values, as XML when format=xml and as JSON otherwise. */
	void tree(int status, Object tree) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (xml() && tree instanceof Map) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) {
				xml(sb, e.getKey().toString(), e.getValue());
			}
			send(status, "application/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			json(sb, tree);
			send(status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	void lines(int status, List<String> lines) throws IOException {
		send(status, "text/plain; charset=utf-8", (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	void send(int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	void fail(Fail f) throws IOException {
		ex.getResponseHeaders().set("Error code", f.errorCode);
		ex.getResponseHeaders().set("Comp code", f.compCode);
		tree(f.status, map(f.compCode, map("status", "failure", "error_code", f.errorCode)));
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put(keysAndValues[i].toString(), keysAndValues[i + 1]);
		}
		return m;
	}

	private static void json(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				json(sb, e.getKey().toString());
				sb.append(':');
				json(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object o : (List<?>) v) {
				sb.append(sep);
				json(sb, o);
				sep = ",";
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			sb.append('"');
			for (char c : String.valueOf(v).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	/** A list becomes one element per item under the list's own name. */
	private static void xml(StringBuilder sb, String name, Object v) {
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				xml(sb, name, o);
			}
			return;
		}
		sb.append('<').append(name).append('>');
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				xml(sb, e.getKey().toString(), e.getValue());
			}
		} else {
			sb.append(String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		sb.append("</").append(name).append('>');
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
