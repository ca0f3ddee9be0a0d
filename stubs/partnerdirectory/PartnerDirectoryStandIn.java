/*
 * A stand-in for the Partner Directory API, which can't be had here. It serves HTTPS on the
 * loopback address with the self-signed key store stubs/partnerdirectory.p12, hands out a CSRF
 * token and session cookie for the right Basic credentials, and keeps the posted
 * AlternativePartners, StringParameters and BinaryParameters in memory.
 *
 * Start it from the project's root:
 * java stubs/partnerdirectory/PartnerDirectoryStandIn.java <port> <user name> <password>
 */
package partnerdirectory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PartnerDirectoryStandIn {

	private static final String KEY_STORE = "stubs/partnerdirectory.p12";

	private static final char[] KEY_STORE_PASSWORD = "partnerdirectory".toCharArray();

	private static final String SESSION_COOKIE = "PD_SESSION";

	/** The fields each collection needs, and the ones that key an entry. */
	private static final Map<String, List<String>> FIELDS = new HashMap<>();

	private static final Map<String, List<String>> KEY_FIELDS = new HashMap<>();

	static {
		FIELDS.put("AlternativePartners", Arrays.asList("Agency", "Scheme", "Id", "Pid"));
		KEY_FIELDS.put("AlternativePartners", Arrays.asList("Agency", "Scheme", "Id"));
		FIELDS.put("StringParameters", Arrays.asList("Pid", "Id", "Value"));
		KEY_FIELDS.put("StringParameters", Arrays.asList("Pid", "Id"));
		FIELDS.put("BinaryParameters", Arrays.asList("Pid", "Id", "ContentType", "Value"));
		KEY_FIELDS.put("BinaryParameters", Arrays.asList("Pid", "Id"));
	}

	private final ServerSocket serverSocket;

	private final String credentials;

	/** Session id to the CSRF token issued with it. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	/** Collection to the entries stored in it, by their key. */
	private final Map<String, Map<String, Map<String, Object>>> stored = new ConcurrentHashMap<>();

	/**
	 * Starts listening on the loopback address; port 0 takes a free one.
	 */
	public PartnerDirectoryStandIn(int port, String userName, String password) throws Exception {
		credentials = "Basic "
				+ Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		for (String collection : FIELDS.keySet()) {
			stored.put(collection, new ConcurrentHashMap<>());
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept).start();
	}

	public static void main(String[] args) throws Exception {
		PartnerDirectoryStandIn standIn = new PartnerDirectoryStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Partner Directory stand-in listening on https://localhost:" + standIn.getPort());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * The entries stored in a collection, in no order.
	 */
	public List<Map<String, Object>> entries(String collection) {
		return new ArrayList<>(stored.get(collection).values());
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println("Accept failed :: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Answers one request on the connection, then closes it.
	 */
	private void serve(Socket socket) {
		try (Socket connection = socket) {
			InputStream in = new BufferedInputStream(connection.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			new DataInputStream(in).readFully(body);
			handle(requestLine[0], requestLine[1], headers, new String(body, StandardCharsets.UTF_8),
					connection.getOutputStream());
		} catch (IOException | RuntimeException e) {
			System.err.println("Request failed :: " + e);
		}
	}

	private void handle(String method, String path, Map<String, String> headers, String body, OutputStream out)
			throws IOException {
		String collection = path.substring(1);
		if (method.equals("GET") && path.equals("/")) {
			fetchToken(headers, out);
		} else if (method.equals("POST") && FIELDS.containsKey(collection)) {
			post(collection, headers, body, out);
		} else {
			send(out, 404, "Not Found", "", "No resource " + method + " " + path);
		}
	}

	private void fetchToken(Map<String, String> headers, OutputStream out) throws IOException {
		if (!credentials.equals(headers.get("authorization"))) {
			send(out, 401, "Unauthorized", "", "Wrong user name or password");
		} else {
			String session = UUID.randomUUID().toString();
			String token = UUID.randomUUID().toString();
			sessions.put(session, token);
			// Written by hand: the client looks the header up with exactly this case.
			send(out, 200, "OK", "X-CSRF-Token: " + token + "\r\nSet-Cookie: " + SESSION_COOKIE + "=" + session
					+ "; Path=/\r\n", "");
		}
	}

	private void post(String collection, Map<String, String> headers, String body, OutputStream out)
			throws IOException {
		String token = sessions.get(cookie(headers.get("cookie")));
		if (token == null || !token.equals(headers.get("x-csrf-token"))) {
			send(out, 403, "Forbidden", "", "CSRF token validation failed");
			return;
		}
		Object json;
		try {
			json = new JsonReader(body).read();
		} catch (IllegalArgumentException e) {
			send(out, 400, "Bad Request", "", "The body is not JSON: " + e.getMessage());
			return;
		}
		if (!(json instanceof Map)) {
			send(out, 400, "Bad Request", "", "The body is not a JSON object");
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> entry = (Map<String, Object>) json;
		StringBuilder key = new StringBuilder();
		for (String field : FIELDS.get(collection)) {
			if (!entry.containsKey(field)) {
				send(out, 400, "Bad Request", "", "The field " + field + " is missing");
				return;
			}
			if (KEY_FIELDS.get(collection).contains(field)) {
				key.append(entry.get(field)).append('\u0000');
			}
		}
		if (stored.get(collection).putIfAbsent(key.toString(), entry) != null) {
			send(out, 409, "Conflict", "", "The entry already exists in " + collection);
			return;
		}
		System.out.println(collection + " " + entry);
		send(out, 201, "Created", "", "Created in " + collection);
	}

	/**
	 * The session id in a Cookie header, or an empty string.
	 */
	private static String cookie(String header) {
		if (header != null) {
			for (String pair : header.split(";")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE)) {
					return nameValue[1];
				}
			}
		}
		return "";
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("Connection closed in the request head");
			}
			line.write(b);
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
	}

	private static void send(OutputStream out, int status, String reason, String headers, String body)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + " " + reason + "\r\n" + headers
				+ "Content-Type: text/plain; charset=UTF-8\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	/**
	 * Reads one JSON text into maps, lists and strings; numbers and literals stay as their text.
	 * Throws IllegalArgumentException where the text is not JSON.
	 */
	private static final class JsonReader {

		private static final Pattern SCALAR = Pattern
				.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?|true|false|null");

		private final String text;

		private int at;

		JsonReader(String text) {
			this.text = text;
		}

		Object read() {
			Object value = value();
			skipSpace();
			if (at < text.length()) {
				throw new IllegalArgumentException("text after the value at " + at);
			}
			return value;
		}

		private Object value() {
			skipSpace();
			if (take('{')) {
				Map<String, Object> object = new LinkedHashMap<>();
				if (!take('}')) {
					do {
						skipSpace();
						String name = string();
						expect(':');
						object.put(name, value());
					} while (take(','));
					expect('}');
				}
				return object;
			}
			if (take('[')) {
				List<Object> array = new ArrayList<>();
				if (!take(']')) {
					do {
						array.add(value());
					} while (take(','));
					expect(']');
				}
				return array;
			}
			if (at < text.length() && text.charAt(at) == '"') {
				return string();
			}
			Matcher scalar = SCALAR.matcher(text).region(at, text.length());
			if (!scalar.lookingAt()) {
				throw new IllegalArgumentException("no value at " + at);
			}
			at = scalar.end();
			return scalar.group();
		}

		private String string() {
			expect('"');
			StringBuilder string = new StringBuilder();
			while (true) {
				if (at >= text.length()) {
					throw new IllegalArgumentException("unterminated string");
				}
				char c = text.charAt(at++);
				if (c == '"') {
					return string.toString();
				}
				if (c < ' ') {
					throw new IllegalArgumentException("control character in a string at " + (at - 1));
				}
				if (c == '\\') {
					int escape = at < text.length() ? "\"\\/bfnrtu".indexOf(text.charAt(at++)) : -1;
					if (escape < 0) {
						throw new IllegalArgumentException("bad escape at " + (at - 1));
					}
					if (escape == 8) {
						if (!text.substring(at, Math.min(at + 4, text.length())).matches("[0-9a-fA-F]{4}")) {
							throw new IllegalArgumentException("bad unicode escape at " + at);
						}
						c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
						at += 4;
					} else {
						c = "\"\\/\b\f\n\r\t".charAt(escape);
					}
				}
				string.append(c);
			}
		}

		private boolean take(char c) {
			skipSpace();
			if (at < text.length() && text.charAt(at) == c) {
				at++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!take(c)) {
				throw new IllegalArgumentException("'" + c + "' expected at " + at);
			}
		}

		private void skipSpace() {
			while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
				at++;
			}
		}
	}
}
