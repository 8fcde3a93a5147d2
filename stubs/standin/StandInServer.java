/*
 * Stand-in for the servers the app talks to that can't be had here: the maker's cloud
 * (activation codes, device-user lookup, the device-type list and its icons, the device list of
 * an e-mail account), its older cloud service (account sign-in, demo account, device-type list,
 * status, directory, image, database) and the network storage device itself (its REST API under
 * /api/1.0/rest and /api/2.1/rest). One HTTPS server on loopback serves all three by path (a
 * second port may be given to the device), with a self-signed certificate that the JDK's keytool
 * makes at start. Every answer is computed from a folder of photos (the device's disk: its
 * top-level folders are the shares), a small account list (see
 * src/test/resources/standin/accounts.txt) and its own state: device users with their activation
 * codes, and login sessions carried in the PHPSESSID cookie.
 *
 *   java -cp <classes>:<sqlite-jdbc jar> standin.StandInServer <photos dir> <accounts file> <https port> [<device https port>]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	/** The device's own type, as the cloud lists it and the device reports it. */
	static final int TYPE = 6;
	static final String TYPE_NAME = "Stand-in storage";
	static final String MODEL = "STANDIN";
	static final String TECHNOLOGY_VERSION = "2.5";
	/** How the older cloud service lists the device: the older app knows orion 1.0 and 1.1 only. */
	static final String OLDER_ORION_VERSION = "1.1";
	/** The older app reads a database of its own major version at most (1.x here) and of firmware 1.9 or later. */
	static final String OLDER_SERVICE_VERSION = "1.9";
	static final String FIRMWARE = "1.0.0";
	static final String CRAWLER_VERSION = "2.0.0.0";
	/** Activation codes are digits: the code screen's first field takes digits only, and keys typed past it pass through it. */
	private static final String DAC_DIGITS = "0123456789";
	private static final Pattern RANGE = Pattern.compile("(?:bytes=)?\\s*(\\d*)-(\\d*)");
	private static final Pattern TN_TYPE = Pattern.compile("[a-z]+(\\d+)s\\d+");

	/** A device user: the device's grant to one client, found by its id or its activation code. */
	static final class DeviceUser {
		final String id;
		final String auth;
		final String dac;
		final String username;
		volatile String email;
		volatile String clientName;

		DeviceUser(String id, String auth, String dac, String username, String email) {
			this.id = id;
			this.auth = auth;
			this.dac = dac;
			this.username = username;
			this.email = email;
		}
	}

	private final File root;
	/** {role, name, password, full name}; roles admin, user, email, mionet, demo. */
	private final List<String[]> accounts = new ArrayList<>();
	private final String host;
	private final String seed;
	private final String deviceId;
	private final String deviceName;
	private final DeviceUser owner;
	private final Map<String, DeviceUser> users = new ConcurrentHashMap<>();
	/** Session id to {kind, principal}: "device" (device user id), "local" (user), "older" (account). */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final List<HttpServer> servers = new ArrayList<>();
	private final List<ExecutorService> executors = new ArrayList<>();
	private final int cloudPort;
	private final int devicePort;
	private volatile boolean remoteAccess = true;
	/** Told of each request before it is served, with its http_range (null if none); for tests. */
	public volatile java.util.function.Consumer<String> onRequest;

	/**
	 * Starts serving at once. Port 0 picks a free port; equal ports share one server. Ids, codes
	 * and the start-time device user are derived from the folder and the account list, so a
	 * restarted stand-in still knows the clients it activated at start.
	 */
	public StandInServer(File photos, File accountList, int port, int devicePort) throws Exception {
		root = photos.getCanonicalFile();
		if (!root.isDirectory()) {
			throw new IOException("no such folder: " + photos);
		}
		String list = new String(Files.readAllBytes(accountList.toPath()), StandardCharsets.UTF_8);
		for (String line : list.split("\n")) {
			String[] account = line.trim().split("\\s+", 4);
			if (!line.trim().startsWith("#") && account.length >= 3) {
				accounts.add(Arrays.copyOf(account, 4));
			}
		}
		host = InetAddress.getLoopbackAddress().getHostAddress();
		seed = root.getPath() + "\n" + list;
		deviceId = String.valueOf(100000 + number("device") % 900000);
		String name = root.getName().replaceAll("[^A-Za-z0-9-]", "");
		deviceName = name.isEmpty() ? "standin" : name;
		owner = newUser("owner", localOwner(), null);
		for (String[] a : accounts) {
			if ("email".equals(a[0])) {
				newUser("email " + a[1], localOwner(), a[1]);
			}
		}
		SSLContext ssl = selfSigned();
		cloudPort = serve(ssl, port);
		this.devicePort = devicePort == port ? cloudPort : serve(ssl, devicePort);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: standin.StandInServer <photos dir> <accounts file> <https port> [<device https port>]");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args[2]);
		StandInServer server = new StandInServer(new File(args[0]), new File(args[1]), port,
				args.length > 3 ? Integer.parseInt(args[3]) : port);
		System.out.println("cloud server address:        " + server.getCloudAddress());
		System.out.println("older cloud service base URL: https://" + server.getCloudAddress() + "/");
		System.out.println("storage device \"" + server.deviceName + "\" (id " + server.deviceId + "): https://"
				+ server.host + ":" + server.devicePort + "/api/1.0/rest (local address " + server.host + ")");
		System.out.println("photos:                      " + server.root);
		String dac = server.getActivationCode();
		System.out.println("activation code:             " + dac.substring(0, 4) + "-" + dac.substring(4, 8) + "-"
				+ dac.substring(8));
	}

	/** host:port of the cloud and the older cloud service (the app's server address). */
	public String getCloudAddress() {
		return host + ":" + cloudPort;
	}

	public String getActivationCode() {
		return owner.dac;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		for (ExecutorService executor : executors) {
			executor.shutdown();
		}
	}

	/**
	 * Also answers plain HTTP on this port: a device found on the LAN is first called at
	 * http://<its address>/ (port 80) before the app turns to its https port.
	 */
	public int serveLanHttp(int port) throws IOException {
		return serve(null, port);
	}

	private int serve(SSLContext ssl, int port) throws IOException {
		HttpServer server = ssl == null ? HttpServer.create(new InetSocketAddress(host, port), 0)
				: HttpsServer.create(new InetSocketAddress(host, port), 0);
		if (ssl != null) {
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		ExecutorService executor = Executors.newCachedThreadPool();
		executors.add(executor);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	/** A fresh key pair and certificate for this run, made by keytool into a temporary keystore. */
	private static SSLContext selfSigned() throws Exception {
		File dir = Files.createTempDirectory("standin").toFile();
		File store = new File(dir, "standin.p12");
		char[] pass = "standin".toCharArray();
		try {
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", new String(pass), "-keypass", new String(pass)).redirectErrorStream(true).start();
			String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed: " + out);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		} finally {
			store.delete();
			dir.delete();
		}
	}

	private void handle(HttpExchange ex) {
		try {
			Wire r = new Wire(ex);
			if (onRequest != null) {
				onRequest.accept(r.param("http_range"));
			}
			try {
				route(r);
			} catch (Wire.Fail f) {
				r.fail(f);
			}
			System.out.println(r.method + " " + r.path + " -> " + ex.getResponseCode());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
				// the answer was already under way
			}
		} finally {
			ex.close();
		}
	}

	private void route(Wire r) throws IOException {
		String p = r.path.replaceAll("^/+", "/");
		if (p.startsWith("/api/1.0/rest/")) {
			String rest = p.substring("/api/1.0/rest/".length());
			int slash = rest.indexOf('/');
			device(r, slash < 0 ? rest : rest.substring(0, slash), slash < 0 ? "" : rest.substring(slash));
		} else if (p.equals("/api/2.1/rest/mediacrawler_status")) {
			authorize(r, "mediacrawler_status");
			int count = Catalog.photos(root).size();
			Object photos = Wire.map("category_type", "photos", "mdate", Catalog.newest(root),
					"extracted_count", count, "transcoded_count", count, "total", count);
			r.tree(200, Wire.map("mediacrawler_status", Wire.map("volumes", Wire.map("volume", List.of(Wire.map(
					"volume_id", "1", "volume_state", "mounted", "categories", Wire.map("category", List.of(photos))))))));
		} else if (p.equals("/device")) {
			DeviceUser u = users.get(String.valueOf(r.param("device_user_id")));
			if (u == null || !u.auth.equals(r.param("device_user_auth"))) {
				throw new Wire.Fail(401, "AUTH_FAILED", "device");
			}
			r.tree(200, Wire.map("device", Wire.map("status", "success", "device_id", deviceId)));
		} else if (p.equals("/deviceList")) {
			deviceTypes(r);
		} else if (p.startsWith("/icons/")) {
			r.send(200, "image/png", Catalog.icon(p.substring("/icons/".length())));
		} else if (p.matches("/(help|forgot|store)(/.*)?")) {
			r.send(200, "text/html; charset=utf-8", ("<html><body><h1>" + TYPE_NAME + "</h1><p>" + tip()
					+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			older(r, p.substring(1));
		}
	}

	// ---- the storage device, and the cloud's part of /api/1.0/rest ----

	private void device(Wire r, String res, String tail) throws IOException {
		switch (res) {
		case "device_user_activation":
			DeviceUser activated = null;
			for (DeviceUser u : users.values()) {
				if (u.dac.equalsIgnoreCase(tail.replace("/", "").replace("-", ""))) {
					activated = u;
				}
			}
			if (activated == null) {
				throw new Wire.Fail(404, "UNKNOWN_CODE", res);
			}
			r.tree(200, Wire.map(res, Wire.map("status", "success", "device_id", deviceId, "device_user_id", activated.id,
					"device_user_auth", activated.auth, "device_subdomain", deviceName + ".device" + deviceId,
					"name", deviceName, "https_port", devicePort, "local_https_port", devicePort, "local_ip", host)));
			return;
		case "device_user":
			deviceUser(r, tail.replace("/", ""));
			return;
		case "login":
			DeviceUser u = users.get(String.valueOf(r.param("device_user_id")));
			if (u == null || !u.auth.equals(r.param("device_user_auth_code"))) {
				throw new Wire.Fail(401, "AUTH_FAILED", res);
			}
			r.setCookie(open("device", u.id));
			r.tree(200, Wire.map(res, Wire.map("status", "success")));
			return;
		case "local_login":
			String[] local = account(r.param("username"), r.param("password"), "admin", "user");
			if (local == null) {
				throw new Wire.Fail(401, "AUTH_FAILED", res);
			}
			r.setCookie(open("local", local[1]));
			r.tree(200, Wire.map(res, Wire.map("status", "success")));
			return;
		case "logout":
			sessions.remove(String.valueOf(r.cookie()));
			r.tree(200, Wire.map(res, Wire.map("status", "success")));
			return;
		case "users":
			List<Object> list = new ArrayList<>();
			for (String[] a : accounts) {
				if ("admin".equals(a[0]) || "user".equals(a[0])) {
					list.add(Wire.map("user_id", String.valueOf(list.size() + 1), "username", a[1],
							"fullname", a[3] != null ? a[3] : a[1], "is_admin", "admin".equals(a[0]),
							"is_password", !a[2].isEmpty()));
				}
			}
			r.tree(200, Wire.map(res, Wire.map("user", list)));
			return;
		case "version":
			r.tree(200, Wire.map(res, Wire.map("firmware", FIRMWARE)));
			return;
		case "port_test":
			r.ex.getResponseHeaders().set("X-Orion-Version", TECHNOLOGY_VERSION);
			r.tree(200, Wire.map(res, Wire.map("deviceid", deviceId)));
			return;
		default:
			break;
		}
		authorize(r, res);
		switch (res) {
		case "device":
			if ("PUT".equals(r.method) && r.param("remote_access") != null) {
				remoteAccess = Boolean.parseBoolean(r.param("remote_access"));
				r.tree(200, Wire.map(res, Wire.map("status", "success")));
			} else {
				r.tree(200, Wire.map(res, Wire.map("device_id", deviceId, "name", deviceName, "device_type", TYPE,
						"remote_access", remoteAccess, "communication_status", remoteAccess ? "online" : "local")));
			}
			return;
		case "shares":
			List<Object> shares = new ArrayList<>();
			for (File f : Catalog.children(root)) {
				if (f.isDirectory()) {
					shares.add(Wire.map("share_name", f.getName(), "public_access", true));
				}
			}
			r.tree(200, Wire.map(res, Wire.map("share", shares)));
			return;
		case "dir":
			dir(r, file(tail, res));
			return;
		case "file":
			file(r, file(tail, res));
			return;
		case "file_contents":
			fileContents(r, file(tail, res));
			return;
		case "miocrawler_status":
			r.tree(200, Wire.map(res, Wire.map("mdate", Catalog.newest(root), "desc", "idle", "etype", "",
					"mc_version", CRAWLER_VERSION)));
			return;
		case "miodb":
			byte[] db = Catalog.database(root, false, CRAWLER_VERSION);
			r.send(200, "application/octet-stream", "true".equals(r.param("compress")) ? Wire.gzip(db) : db);
			return;
		case "metadb_summary":
			File f = file(tail, res);
			if (!f.exists()) {
				throw new Wire.Fail(404, "NOT_FOUND", res);
			}
			long size = 0;
			List<File> photos = f.isDirectory() ? Catalog.photos(f) : Catalog.isPhoto(f) ? List.of(f) : List.of();
			for (File photo : photos) {
				size += photo.length();
			}
			r.tree(200, Wire.map(res, Wire.map("file_count", photos.size(), "size", size)));
			return;
		default:
			throw new Wire.Fail(404, "NO_SUCH_RESOURCE", res);
		}
	}

	/**
	 * A device user: POST creates one for the locally signed-in user, PUT records the client it
	 * serves, DELETE removes it, GET by id answers both the cloud's lookup (the device's addresses)
	 * and the device's (the local user). GET without id is the e-mail account's device list.
	 */
	private void deviceUser(Wire r, String id) throws IOException {
		String res = "device_user";
		if ("POST".equals(r.method)) {
			String[] session = sessions.get(String.valueOf(r.cookie()));
			if (session == null || !"local".equals(session[0])) {
				throw new Wire.Fail(401, "NOT_LOGGED_IN", res);
			}
			DeviceUser u = newUser(UUID.randomUUID().toString(), session[1], null);
			System.out.println("new device user " + u.id + " for " + session[1] + ", activation code " + u.dac);
			r.tree(201, Wire.map(res, Wire.map("status", "success", "device_user_id", u.id, "device_user_auth", u.auth,
					"dac", u.dac)));
			return;
		}
		if (id.isEmpty()) {
			String[] email = account(r.param("email"), r.param("password"), "email");
			if (email == null) {
				throw new Wire.Fail(401, "AUTH_FAILED", res);
			}
			List<Object> list = new ArrayList<>();
			for (DeviceUser u : users.values()) {
				if (email[1].equalsIgnoreCase(u.email)) {
					list.add(Wire.map("device_user_id", u.id, "device_user_auth_code", u.auth, "device", deviceInfo(r)));
				}
			}
			r.tree(200, Wire.map("device_users", Wire.map(res, list)));
			return;
		}
		DeviceUser u = users.get(id);
		if (u == null) {
			throw new Wire.Fail(404, "NO_SUCH_USER", res);
		}
		String code = r.param("device_user_auth_code") != null ? r.param("device_user_auth_code") : r.param("device_user_auth");
		String[] session = sessions.get(String.valueOf(r.cookie()));
		if (!u.auth.equals(code) && !(session != null && "device".equals(session[0]) && id.equals(session[1]))) {
			throw new Wire.Fail(401, "AUTH_FAILED", res);
		}
		if ("PUT".equals(r.method)) {
			u.clientName = r.param("name");
			if (r.param("email") != null) {
				u.email = r.param("email");
			}
			r.tree(200, Wire.map(res, Wire.map("status", "success")));
		} else if ("DELETE".equals(r.method)) {
			users.remove(id);
			sessions.values().removeIf(s -> "device".equals(s[0]) && id.equals(s[1]));
			r.tree(200, Wire.map(res, Wire.map("status", "success")));
		} else {
			r.tree(200, Wire.map(res, Wire.map("status", "success", "device_user_id", u.id, "username", u.username,
					"email", u.email != null ? u.email : "", "device", deviceInfo(r))));
		}
	}

	/** The device as the cloud describes it; the server domain is the host the client called. */
	private Map<String, Object> deviceInfo(Wire r) {
		return Wire.map("device_id", deviceId, "name", deviceName, "user_sub_domain", "device" + deviceId,
				"server_domain", r.host(), "local_ip", host, "http_port", devicePort, "https_port", devicePort,
				"type", TYPE, "type_name", MODEL);
	}

	private void dir(Wire r, File d) throws IOException {
		if ("POST".equals(r.method)) {
			if (d.exists()) {
				throw new Wire.Fail(403, "EXISTS", "dir");
			}
			if (!d.mkdirs()) {
				throw new Wire.Fail(404, "NOT_FOUND", "dir");
			}
			r.tree(201, Wire.map("dir", Wire.map("status", "success")));
			return;
		}
		if (!d.isDirectory()) {
			throw new Wire.Fail(404, "NOT_FOUND", "dir");
		}
		List<Object> entries = new ArrayList<>();
		for (File f : Catalog.children(d)) {
			Map<String, Object> entry = Wire.map("path", devicePath(d), "name", f.getName(), "is_dir", f.isDirectory(),
					"mtime", Catalog.seconds(f));
			if (f.isFile()) {
				entry.put("size", f.length());
			}
			entries.add(entry);
		}
		r.tree(200, Wire.map("dir", Wire.map("entry", entries)));
	}

	private void file(Wire r, File f) throws IOException {
		if (!f.exists()) {
			throw new Wire.Fail(404, "NOT_FOUND", "file");
		}
		if ("PUT".equals(r.method)) {
			File target = file(String.valueOf(r.param("new_path")), "file");
			if (target.exists() || r.param("new_path") == null) {
				throw new Wire.Fail(403, "EXISTS", "file");
			}
			if (!target.getParentFile().isDirectory() || !f.renameTo(target)) {
				throw new Wire.Fail(404, "NOT_FOUND", "file");
			}
			r.tree(200, Wire.map("file", Wire.map("status", "success")));
		} else if ("DELETE".equals(r.method)) {
			if (!f.isFile() || !f.delete()) {
				throw new Wire.Fail(403, "NOT_DELETED", "file");
			}
			r.tree(200, Wire.map("file", Wire.map("status", "success")));
		} else {
			r.tree(200, Wire.map("file", Wire.map("path", devicePath(f), "name", f.getName(), "is_dir", f.isDirectory(),
					"size", f.length(), "mtime", Catalog.seconds(f))));
		}
	}

	/**
	 * GET: the file, or the part that a Range header or http_range asks for, or with tn_type (as
	 * query parameter or header) a thumbnail scaled down to that size, e.g. tn96s1 fits 96 x 96.
	 * POST or PUT: a multipart upload; http_range "start-end" writes the chunk at start, which
	 * must not lie past the bytes already there, so an interrupted upload resumes where it ended.
	 */
	private void fileContents(Wire r, File f) throws IOException {
		String res = "file_contents";
		if ("PUT".equals(r.method) || "POST".equals(r.method)) {
			if (r.file == null) {
				throw new Wire.Fail(400, "NO_FILE", res);
			}
			if (!f.getParentFile().isDirectory() || f.isDirectory()) {
				throw new Wire.Fail(404, "NOT_FOUND", res);
			}
			long start = 0;
			if (r.param("http_range") != null) {
				Matcher m = RANGE.matcher(r.param("http_range"));
				if (!m.find() || m.group(1).isEmpty()) {
					throw new Wire.Fail(400, "BAD_RANGE", res);
				}
				start = Long.parseLong(m.group(1));
			}
			if (start > (f.isFile() ? f.length() : 0)) {
				throw new Wire.Fail(416, "BAD_RANGE", res);
			}
			try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
				out.setLength(start);
				out.seek(start);
				out.write(r.file);
			}
			r.tree(start == 0 ? 201 : 200, Wire.map(res, Wire.map("status", "success", "size", f.length())));
			return;
		}
		if (!f.isFile()) {
			throw new Wire.Fail(404, "NOT_FOUND", res);
		}
		String tn = r.param("tn_type") != null ? r.param("tn_type") : r.header("tn_type");
		if (tn != null) {
			r.send(200, "image/jpeg", thumbnail(f, tn, res));
			return;
		}
		byte[] all = Files.readAllBytes(f.toPath());
		String range = r.header("Range") != null ? r.header("Range") : r.param("http_range");
		if (range == null) {
			r.send(200, contentType(f), all);
			return;
		}
		// Only the first range of a list is read, so "bytes=0-9,20-29" gets 206 with bytes 0-9
		// alone, where an HTTP server per RFC 7233 sends a multipart/byteranges body or the whole
		// file.
		Matcher m = RANGE.matcher(range);
		if (!m.find() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
			throw new Wire.Fail(400, "BAD_RANGE", res);
		}
		// A suffix range longer than the file gives a negative start and so 416 here, while RFC
		// 7233 serves the whole file for it; e.g. "bytes=-500" on a 300-byte file fails.
		long start = m.group(1).isEmpty() ? all.length - Long.parseLong(m.group(2)) : Long.parseLong(m.group(1));
		long end = m.group(1).isEmpty() || m.group(2).isEmpty() ? all.length - 1
				: Math.min(Long.parseLong(m.group(2)), all.length - 1);
		if (start < 0 || start >= all.length || end < start) {
			throw new Wire.Fail(416, "BAD_RANGE", res);
		}
		r.ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
		r.send(206, contentType(f), Arrays.copyOfRange(all, (int) start, (int) end + 1));
	}

	private static byte[] thumbnail(File f, String tn, String res) throws IOException {
		Matcher m = TN_TYPE.matcher(tn);
		if (!m.matches()) {
			throw new Wire.Fail(400, "BAD_TN_TYPE", res);
		}
		byte[] scaled = Catalog.scaled(f, Integer.parseInt(m.group(1)));
		if (scaled == null) {
			throw new Wire.Fail(415, "NOT_AN_IMAGE", res);
		}
		return scaled;
	}

	private static String contentType(File f) {
		String name = f.getName().toLowerCase();
		if (!Catalog.isPhoto(f)) {
			return "application/octet-stream";
		}
		return name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
				: name.endsWith(".bmp") ? "image/bmp" : "image/jpeg";
	}

	/**
	 * Device calls need the caller's credentials in the request (device user id and auth code,
	 * or a request signed with them as the app signs links it hands to other players), or else
	 * the session cookie of a device login or a local login.
	 */
	private void authorize(Wire r, String res) throws IOException {
		String id = r.param("device_user_id");
		if (id != null) {
			DeviceUser u = users.get(id);
			if (u != null && (u.auth.equals(r.param("device_user_auth_code")) || signed(r, u))) {
				return;
			}
			throw new Wire.Fail(401, "AUTH_FAILED", res);
		}
		String[] session = sessions.get(String.valueOf(r.cookie()));
		if (session == null || "older".equals(session[0])) {
			throw new Wire.Fail(401, "NOT_LOGGED_IN", res);
		}
	}

	/**
	 * request_auth_code is the SHA-256 (hex) of the auth code, the decoded path and query from
	 * "/api/" up to the device_user_id parameter, then "&device_user_id=" and the id.
	 */
	private boolean signed(Wire r, DeviceUser u) throws IOException {
		String code = r.param("request_auth_code");
		if (code == null) {
			return false;
		}
		String path = r.ex.getRequestURI().getRawPath();
		String query = r.ex.getRequestURI().getRawQuery();
		String before = query.substring(0, Math.max(0, query.indexOf("device_user_id=") - 1));
		String text = u.auth + URLDecoder.decode(path.substring(path.indexOf("/api/")) + "?" + before,
				StandardCharsets.UTF_8) + "&device_user_id=" + u.id;
		return code.equals(hex(sha256(text)));
	}

	/** The file at a device path such as "/Public/Trips/a.jpg"; "." and ".." are refused. */
	private File file(String devicePath, String res) {
		File f = root;
		for (String part : devicePath.split("/")) {
			if (part.equals(".") || part.equals("..")) {
				throw new Wire.Fail(400, "BAD_PATH", res);
			}
			if (!part.isEmpty()) {
				f = new File(f, part);
			}
		}
		return f;
	}

	private String devicePath(File f) {
		return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	// ---- the cloud's device types, in its JSON form and in the older service's CSV form ----

	private void deviceTypes(Wire r) throws IOException {
		String icon = "icons/" + TYPE + "_tn128s4.png";
		if ("csv".equals(r.param("format"))) {
			r.lines(200, List.of("device_name:technology_type:help_link:icon_link:tip:technology_version",
					TYPE_NAME + ":orion:help/" + TYPE + ".html:" + icon + ":" + tip() + ":" + OLDER_ORION_VERSION,
					TYPE_NAME + " (mionet):mionet:help/mionet.html:icons/mionet_tn128s4.png:" + tip() + ":" + OLDER_SERVICE_VERSION));
			return;
		}
		r.tree(200, List.of(Wire.map("device_name", TYPE_NAME, "technology_type", "orion",
				"technology_version", TECHNOLOGY_VERSION, "help_link", "help/" + TYPE + ".html", "tip", tip(),
				"icon_link", Wire.map("tn128s4", icon), "orion_device_type_id", String.valueOf(TYPE),
				"model_number", MODEL, "release_status", "released")));
	}

	private String tip() {
		return "Serves the photo folder " + deviceName + " of this computer";
	}

	// ---- the older cloud service: status codes above 600 are its errors ----

	private void older(Wire r, String res) throws IOException {
		switch (res) {
		case "authentication":
			int code = 600;
			if ("delete".equals(r.param("action"))) {
				sessions.remove(String.valueOf(r.cookie()));
			} else {
				String[] a = account(r.param("username"), r.param("password"), "mionet", "demo");
				if (a == null) {
					code = 601;
				} else {
					r.setCookie(open("older", a[1]));
				}
			}
			r.send(200, "application/octet-stream", ByteBuffer.allocate(4).putInt(code).array());
			return;
		case "demoAccount":
			List<String> demo = new ArrayList<>(List.of("username:password"));
			for (String[] a : accounts) {
				if ("demo".equals(a[0])) {
					demo.add(a[1] + ":" + a[2]);
				}
			}
			r.lines(200, demo);
			return;
		case "status":
		case "directory":
		case "image":
		case "database":
			String[] session = sessions.get(String.valueOf(r.cookie()));
			if (session == null || !"older".equals(session[0])) {
				throw new Wire.Fail(661, "NOT_LOGGED_IN", res);
			}
			break;
		default:
			throw new Wire.Fail(404, "NO_SUCH_RESOURCE", res);
		}
		boolean zip = "true".equals(r.param("zip_file"));
		if ("status".equals(res)) {
			if (r.param("resource_path") != null && !r.param("resource_path").isEmpty()) {
				olderFile(r.param("resource_path"), res);
			}
			r.lines(200, List.of("mdate:file_types:version:db_size", Catalog.newest(root) + ":" + Catalog.photoTypes(root)
					+ ":" + OLDER_SERVICE_VERSION + ":" + Catalog.database(root, true, OLDER_SERVICE_VERSION).length));
		} else if ("directory".equals(res)) {
			String path = r.param("path_name");
			List<String> lines = new ArrayList<>(List.of("path"));
			if (path == null || path.equals("/") || path.isEmpty()) {
				lines.add("/" + deviceName + "/");
			} else {
				File d = olderFile(path, res);
				if (!d.isDirectory()) {
					throw new Wire.Fail(660, "NO_FILE", res);
				}
				listing(d, "true".equals(r.param("recurse")), lines);
			}
			byte[] text = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
			r.send(200, "text/plain; charset=utf-8", zip ? Wire.gzip(text) : text);
		} else if ("image".equals(res)) {
			File f = olderFile(r.param("path_name"), res);
			if (!f.isFile()) {
				throw new Wire.Fail(660, "NO_FILE", res);
			}
			String transcode = r.param("transcode");
			boolean original = transcode == null || transcode.isEmpty() || "original".equals(transcode);
			r.send(200, original ? contentType(f) : "image/jpeg",
					original ? Files.readAllBytes(f.toPath()) : thumbnail(f, transcode, res));
		} else {
			byte[] db = Catalog.database(root, true, OLDER_SERVICE_VERSION);
			r.send(200, "application/octet-stream", zip ? Wire.gzip(db) : db);
		}
	}

	private void listing(File d, boolean recurse, List<String> lines) {
		for (File f : Catalog.children(d)) {
			lines.add("/" + deviceName + devicePath(f) + (f.isDirectory() ? "/" : ""));
			if (recurse && f.isDirectory()) {
				listing(f, true, lines);
			}
		}
	}

	/** The older service names files "/" + device name + device path. */
	private File olderFile(String path, String res) {
		String prefix = "/" + deviceName;
		if (path == null || !(path.equals(prefix) || path.startsWith(prefix + "/"))) {
			throw new Wire.Fail(660, "NO_FILE", res);
		}
		return file(path.substring(prefix.length()), res);
	}

	// ---- accounts, device users, sessions ----

	private String[] account(String name, String password, String... roles) {
		for (String[] a : accounts) {
			if (Arrays.asList(roles).contains(a[0]) && a[1].equalsIgnoreCase(String.valueOf(name)) && a[2].equals(password)) {
				return a;
			}
		}
		return null;
	}

	/** The local user that device users act as: the first admin, else the first user. */
	private String localOwner() {
		for (String role : new String[] { "admin", "user" }) {
			for (String[] a : accounts) {
				if (role.equals(a[0])) {
					return a[1];
				}
			}
		}
		return "admin";
	}

	/** A device user whose id, auth code and 12-digit activation code derive from purpose. */
	private DeviceUser newUser(String purpose, String username, String email) throws IOException {
		byte[] h = sha256(seed + "\n" + purpose);
		StringBuilder dac = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			dac.append(DAC_DIGITS.charAt((h[16 + i] & 0xff) % DAC_DIGITS.length()));
		}
		DeviceUser u = new DeviceUser(String.valueOf(1000000 + (ByteBuffer.wrap(h).getInt() & 0x7fffffff) % 9000000),
				hex(h).substring(32), dac.toString(), username, email);
		users.put(u.id, u);
		return u;
	}

	private long number(String purpose) throws IOException {
		return ByteBuffer.wrap(sha256(seed + "\n" + purpose)).getInt() & 0x7fffffff;
	}

	private String open(String kind, String principal) {
		byte[] id = new byte[16];
		random.nextBytes(id);
		String session = hex(id);
		sessions.put(session, new String[] { kind, principal });
		return session;
	}

	private static byte[] sha256(String text) throws IOException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
