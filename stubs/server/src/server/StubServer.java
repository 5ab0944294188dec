package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's HTTP server, on 127.0.0.1, answering from the files in its data folder
 * (default stubs/server/data under the working directory). Every endpoint shares one base URL:
 * - GET {appUrl}/cities?v=3700 (header Current-Version): 304, or the city list zip
 * - GET {cityUrl}/upgrade?v=3700&current=&upgrade=: the JSON diff between two data versions
 * - GET {cityUrl}/db?v=3700: the city's latest data as a zip
 * - GET or POST update?v=3700 (r[], n, e, s, w): vehicle positions, see Vehicles
 * - GET or POST update/status/?v=3700&t=: vehicles per route
 * - GET ajax.php?file=captcha and POST ajax.php?file=feedback: the feedback form
 *
 * Zips are ZipCrypto-encrypted. The city list's password is appUrl + "/" + its Current-Version,
 * a city's is url + "/" + its Current-Version. The App, Timestamp and Hash headers are ignored.
 *
 * Usage: StubServer <port> [dataDir], or StubServer --write-asset <file> [dataDir] to write the
 * bundled city list (password citybus-archive).
 */
public class StubServer {
	private static final Path DATA = Paths.get("stubs", "server", "data");
	private static final String ASSET_PASSWORD = "citybus-archive";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer http;
	private final ExecutorService threads = Executors.newFixedThreadPool(4);
	private final CityData data;
	private final Vehicles vehicles;
	private final Map<String, String> captchas = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	private StubServer(int port, Path dataDir) throws IOException {
		data = new CityData(dataDir);
		vehicles = new Vehicles(data);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(threads);
		http.start();
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free port) with the default data folder. */
	public static StubServer start(int port) throws IOException {
		return start(port, DATA);
	}

	public static StubServer start(int port, Path dataDir) throws IOException {
		return new StubServer(port, dataDir);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		threads.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length >= 2 && args[0].equals("--write-asset")) {
			CityData data = new CityData(args.length > 2 ? Paths.get(args[2]) : DATA);
			Files.write(Paths.get(args[1]), zip(ASSET_PASSWORD, "cities.json", GSON.toJson(data.cityList())));
			return;
		}
		if (args.length < 1) {
			System.err.println("usage: StubServer <port> [dataDir] | --write-asset <file> [dataDir]");
			System.exit(2);
		}
		StubServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : DATA);
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			List<String> path = new ArrayList<>();
			for (String part : exchange.getRequestURI().getPath().split("/")) {
				if (!part.isEmpty()) path.add(part);
			}
			Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
			if (method.equals("POST") && !path.equals(List.of("ajax.php"))) {
				try (InputStream body = exchange.getRequestBody()) {
					parse(new String(body.readAllBytes(), StandardCharsets.UTF_8)).forEach(
							(k, v) -> query.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
				}
			}
			boolean get = method.equals("GET");
			boolean getOrPost = get || method.equals("POST");
			if (path.equals(List.of("update")) && getOrPost) {
				update(exchange, query);
			} else if (path.equals(List.of("update", "status")) && getOrPost) {
				String t = first(query, "t");
				json(exchange, 200, vehicles.counts(t == null ? 300 : Long.parseLong(t), System.currentTimeMillis()));
			} else if (path.equals(List.of("ajax.php")) && "captcha".equals(first(query, "file")) && get) {
				captcha(exchange);
			} else if (path.equals(List.of("ajax.php")) && "feedback".equals(first(query, "file")) && method.equals("POST")) {
				feedback(exchange);
			} else if (path.size() == 2 && path.get(1).equals("cities") && get) {
				cities(exchange, path.get(0));
			} else if (path.size() == 2 && path.get(1).equals("upgrade") && get && data.cities.containsKey(path.get(0))) {
				String current = first(query, "current");
				String upgrade = first(query, "upgrade");
				if (current == null || upgrade == null) {
					send(exchange, 400, "text/plain", "current and upgrade are required".getBytes(StandardCharsets.UTF_8));
				} else {
					json(exchange, 200, data.diff(path.get(0), Long.parseLong(current), Long.parseLong(upgrade)));
				}
			} else if (path.size() == 2 && path.get(1).equals("db") && get && data.cities.containsKey(path.get(0))) {
				db(exchange, path.get(0));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (NumberFormatException e) {
			send(exchange, 400, "text/plain", ("bad number: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void cities(HttpExchange exchange, String appUrl) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Current-Version");
		long clientVersion = header == null || header.isEmpty() ? 0 : Long.parseLong(header.trim());
		if (clientVersion >= data.citiesVersion) {
			exchange.sendResponseHeaders(304, -1);
			return;
		}
		byte[] zip = zip(appUrl + "/" + data.citiesVersion, "cities.json", GSON.toJson(data.cityList()));
		exchange.getResponseHeaders().set("Current-Version", String.valueOf(data.citiesVersion));
		send(exchange, 200, "application/zip", zip);
	}

	private void db(HttpExchange exchange, String url) throws IOException {
		CityData.Version latest = data.latest(url);
		JsonArray routes = new JsonArray();
		latest.routes.values().forEach(routes::add);
		JsonArray stops = new JsonArray();
		latest.stops.values().forEach(stops::add);
		byte[] zip = zip(url + "/" + latest.version,
				"routes.json", GSON.toJson(routes),
				"stops.json", GSON.toJson(stops),
				"city.json", GSON.toJson(data.city(url, latest.version)));
		exchange.getResponseHeaders().set("Current-Version", String.valueOf(latest.version));
		send(exchange, 200, "application/zip", zip);
	}

	private void update(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
		List<Long> routeIds = null;
		if (query.containsKey("r[]")) {
			routeIds = new ArrayList<>();
			for (String id : query.get("r[]")) {
				routeIds.add(Long.parseLong(id));
			}
		}
		double[] bounds = null;
		String[] keys = {"n", "e", "s", "w"};
		if (query.keySet().containsAll(List.of(keys))) {
			bounds = new double[4];
			for (int i = 0; i < 4; i++) {
				bounds[i] = Double.parseDouble(first(query, keys[i]));
			}
		}
		json(exchange, 200, vehicles.positions(routeIds, bounds, System.currentTimeMillis()));
	}

	private void captcha(HttpExchange exchange) throws IOException {
		String session = session(exchange);
		if (session == null || !captchas.containsKey(session)) {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			StringBuilder id = new StringBuilder();
			for (byte b : bytes) {
				id.append(String.format("%02x", b));
			}
			session = id.toString();
			exchange.getResponseHeaders().set("Set-Cookie", "PHPSESSID=" + session + "; path=/");
		}
		String code = String.valueOf(1000 + random.nextInt(9000));
		captchas.put(session, code);
		json(exchange, 200, GSON.toJsonTree(code));
	}

	private void feedback(HttpExchange exchange) throws IOException {
		Map<String, List<String>> form;
		try (InputStream body = exchange.getRequestBody()) {
			form = parse(new String(body.readAllBytes(), StandardCharsets.UTF_8));
		}
		String session = session(exchange);
		String expected = session == null ? null : captchas.get(session);
		List<String> messages = new ArrayList<>();
		String captcha = first(form, "captcha");
		if (expected == null || captcha == null || !expected.equals(captcha.trim())) {
			messages.add("The captcha code is wrong, please try again.");
		}
		if (blank(first(form, "name"))) messages.add("Please enter your name.");
		if (blank(first(form, "email"))) messages.add("Please enter your e-mail.");
		if (blank(first(form, "text"))) messages.add("Please enter your message.");
		JsonObject answer = new JsonObject();
		answer.addProperty("done", messages.isEmpty());
		if (messages.isEmpty()) {
			captchas.remove(session);
		} else {
			answer.add("messages", GSON.toJsonTree(messages));
		}
		json(exchange, 200, answer);
	}

	/** The PHPSESSID value of the Cookie header; the app echoes the whole Set-Cookie value. */
	private static String session(HttpExchange exchange) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String part : header.split(";")) {
					String cookie = part.trim();
					if (cookie.startsWith("PHPSESSID=")) {
						return cookie.substring("PHPSESSID=".length());
					}
				}
			}
		}
		return null;
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** Query or form pairs; keys are decoded, so r%5B%5D and r[] both give "r[]". */
	private static Map<String, List<String>> parse(String raw) {
		Map<String, List<String>> pairs = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				pairs.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
			}
		}
		return pairs;
	}

	private static String first(Map<String, List<String>> pairs, String key) {
		List<String> values = pairs.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** A ZipCrypto-encrypted zip of name/text pairs. */
	static byte[] zip(String password, String... files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out, password.toCharArray())) {
			for (int i = 0; i < files.length; i += 2) {
				ZipParameters parameters = new ZipParameters();
				parameters.setFileNameInZip(files[i]);
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
				zip.putNextEntry(parameters);
				zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	private static void json(HttpExchange exchange, int code, JsonElement body) throws IOException {
		send(exchange, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}
}
