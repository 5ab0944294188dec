package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stand-in server's data, read once from the data folder: cities.json holds the city list
 * version and the City rows (without db_version), and <url>.json holds each data version of that
 * city plus its vehicles (see Vehicles). A version lists its stops (without routes and dir) and
 * its routes, each with "forward" and "backward" lists of stop ids in place of the path fields.
 * Everything else the app receives (route paths, stop tables, lengths, descriptions, stop routes
 * and headings, db versions, diffs) is computed here from that.
 */
final class CityData {
	/** Stop dwell added to each segment time in the stop tables, in seconds. */
	private static final int DWELL_SECONDS = 20;

	final long citiesVersion;
	final Map<String, JsonObject> cities = new LinkedHashMap<>();
	final Map<String, TreeMap<Long, Version>> versions = new LinkedHashMap<>();
	final Map<String, JsonArray> vehicles = new LinkedHashMap<>();

	/** One data version of one city, in the app's JSON shapes, with each route's path. */
	static final class Version {
		final long version;
		final Map<Long, JsonObject> routes = new TreeMap<>();
		final Map<Long, JsonObject> stops = new TreeMap<>();
		final Map<Long, Line> lines = new TreeMap<>();

		Version(long version) {
			this.version = version;
		}
	}

	/**
	 * A route's path: forward to point midpoint, then back to the start. cum[i] is the distance
	 * in metres from point 0 to point i; stopAt lists the path distance of every stop, forward
	 * then backward; lastForward and lastBackward are the ids of the direction terminals.
	 */
	static final class Line {
		final List<double[]> points = new ArrayList<>();
		final List<Double> cum = new ArrayList<>();
		final List<Double> stopAt = new ArrayList<>();
		int midpoint;
		long lastForward;
		long lastBackward;

		int add(double lat, double lng) {
			if (!points.isEmpty()) {
				double[] last = points.get(points.size() - 1);
				if (last[0] == lat && last[1] == lng) {
					return points.size() - 1;
				}
				cum.add(cum.get(cum.size() - 1) + distance(last[0], last[1], lat, lng));
			} else {
				cum.add(0.0);
			}
			points.add(new double[]{lat, lng});
			return points.size() - 1;
		}

		double length() {
			return cum.get(cum.size() - 1);
		}
	}

	CityData(Path dir) throws IOException {
		JsonObject list = read(dir.resolve("cities.json"));
		citiesVersion = list.get("version").getAsLong();
		for (JsonElement e : list.getAsJsonArray("cities")) {
			JsonObject city = e.getAsJsonObject();
			String url = city.get("url").getAsString();
			JsonObject file = read(dir.resolve(url + ".json"));
			TreeMap<Long, Version> byVersion = new TreeMap<>();
			for (JsonElement v : file.getAsJsonArray("versions")) {
				Version version = build(v.getAsJsonObject());
				byVersion.put(version.version, version);
			}
			cities.put(url, city);
			versions.put(url, byVersion);
			vehicles.put(url, file.getAsJsonArray("vehicles"));
		}
	}

	private static JsonObject read(Path file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	/** The City rows, each with db_version set to the latest data version of that city. */
	JsonArray cityList() {
		JsonArray list = new JsonArray();
		for (String url : cities.keySet()) {
			list.add(city(url, latest(url).version));
		}
		return list;
	}

	JsonObject city(String url, long version) {
		JsonObject city = cities.get(url).deepCopy();
		city.addProperty("db_version", version);
		return city;
	}

	Version latest(String url) {
		return versions.get(url).lastEntry().getValue();
	}

	/** The newest version not above the given one, or null when there is none. */
	Version at(String url, long version) {
		Map.Entry<Long, Version> e = versions.get(url).floorEntry(version);
		return e == null ? null : e.getValue();
	}

	/**
	 * The upgrade answer: what changed between the data at current (none when current is older
	 * than every version) and the data at upgrade.
	 */
	JsonObject diff(String url, long current, long upgrade) {
		Version from = at(url, current);
		Version to = at(url, upgrade);
		if (to == null) {
			to = versions.get(url).firstEntry().getValue();
		}
		JsonObject answer = new JsonObject();
		answer.add("routes", changed(from == null ? null : from.routes, to.routes));
		answer.add("routes_delete", removed(from == null ? null : from.routes, to.routes));
		answer.add("stops", changed(from == null ? null : from.stops, to.stops));
		answer.add("stops_delete", removed(from == null ? null : from.stops, to.stops));
		JsonArray disabled = new JsonArray();
		for (JsonObject route : to.routes.values()) {
			if (route.get("disabled").getAsInt() != 0) {
				disabled.add(route.get("id"));
			}
		}
		answer.add("routes_disabled", disabled);
		answer.add("city", city(url, to.version));
		return answer;
	}

	private static JsonArray changed(Map<Long, JsonObject> from, Map<Long, JsonObject> to) {
		JsonArray rows = new JsonArray();
		for (Map.Entry<Long, JsonObject> e : to.entrySet()) {
			if (from == null || !e.getValue().equals(from.get(e.getKey()))) {
				rows.add(e.getValue());
			}
		}
		return rows;
	}

	private static JsonArray removed(Map<Long, JsonObject> from, Map<Long, JsonObject> to) {
		JsonArray ids = new JsonArray();
		if (from != null) {
			for (Long id : from.keySet()) {
				if (!to.containsKey(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * Builds the app's Route and Stop rows of one version. The path runs through the forward
	 * stops, then the backward ones (the first backward stop is the midpoint), and closes at the
	 * first forward stop. A stop's routes and dir (heading in degrees, 0-359, of the first route
	 * leaving it; -1 when no route serves it) come from the routes.
	 */
	private static Version build(JsonObject data) {
		Version version = new Version(data.get("version").getAsLong());
		Map<Long, JsonObject> stopData = new TreeMap<>();
		for (JsonElement e : data.getAsJsonArray("stops")) {
			stopData.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
		}
		Map<Long, StringBuilder> stopRoutes = new TreeMap<>();
		Map<Long, Integer> stopDirs = new TreeMap<>();
		for (JsonElement e : data.getAsJsonArray("routes")) {
			JsonObject in = e.getAsJsonObject();
			long id = in.get("id").getAsLong();
			JsonArray forward = in.getAsJsonArray("forward");
			JsonArray backward = in.getAsJsonArray("backward");
			Line line = new Line();
			int[] forwardIndex = new int[forward.size()];
			int[] backwardIndex = new int[backward.size()];
			for (int i = 0; i < forward.size(); i++) {
				forwardIndex[i] = add(line, stopData, forward.get(i).getAsLong());
			}
			for (int i = 0; i < backward.size(); i++) {
				backwardIndex[i] = add(line, stopData, backward.get(i).getAsLong());
			}
			line.midpoint = backwardIndex[0];
			add(line, stopData, forward.get(0).getAsLong());
			line.lastForward = forward.get(forward.size() - 1).getAsLong();
			line.lastBackward = backward.get(backward.size() - 1).getAsLong();
			double lengthForward = line.cum.get(line.midpoint);
			double lengthBackward = line.length() - lengthForward;
			double speed = in.get("avg_speed").getAsDouble() / 3.6;

			JsonObject route = new JsonObject();
			for (Map.Entry<String, JsonElement> field : in.entrySet()) {
				if (!field.getKey().equals("forward") && !field.getKey().equals("backward")) {
					route.add(field.getKey(), field.getValue());
				}
			}
			defaults(route, "price_min", 0);
			defaults(route, "disabled", 0);
			if (!route.has("note")) route.addProperty("note", "");
			if (!route.has("zone")) route.addProperty("zone", "");
			if (!route.has("description")) {
				route.addProperty("description", name(stopData, forward.get(0)) + " - "
						+ name(stopData, forward.get(forward.size() / 2)) + " - "
						+ name(stopData, forward.get(forward.size() - 1)));
			}
			route.addProperty("midpoint", line.midpoint);
			StringBuilder points = new StringBuilder();
			for (double[] p : line.points) {
				if (points.length() > 0) points.append(';');
				points.append(String.format(Locale.US, "%.6f,%.6f", p[0], p[1]));
			}
			route.addProperty("points", points.toString());
			route.addProperty("stops_forward", table(line, forward, forwardIndex, 0, lengthForward, speed));
			route.addProperty("stops_backward", table(line, backward, backwardIndex, line.midpoint, lengthBackward, speed));
			route.addProperty("length_forward", round(lengthForward, 1));
			route.addProperty("length_backward", round(lengthBackward, 1));
			version.routes.put(id, route);
			version.lines.put(id, line);

			for (int d = 0; d < 2; d++) {
				JsonArray stops = d == 0 ? forward : backward;
				int[] index = d == 0 ? forwardIndex : backwardIndex;
				for (int i = 0; i < stops.size(); i++) {
					long stopId = stops.get(i).getAsLong();
					StringBuilder ids = stopRoutes.computeIfAbsent(stopId, k -> new StringBuilder());
					if (!("," + ids + ",").contains("," + id + ",")) {
						if (ids.length() > 0) ids.append(',');
						ids.append(id);
					}
					if (!stopDirs.containsKey(stopId) && index[i] + 1 < line.points.size()) {
						double[] a = line.points.get(index[i]);
						double[] b = line.points.get(index[i] + 1);
						stopDirs.put(stopId, (int) Math.round(bearing(a[0], a[1], b[0], b[1])) % 360);
					}
				}
			}
		}
		for (Map.Entry<Long, JsonObject> e : stopData.entrySet()) {
			JsonObject stop = e.getValue().deepCopy();
			StringBuilder ids = stopRoutes.get(e.getKey());
			stop.addProperty("routes", ids == null ? "" : ids.toString());
			stop.addProperty("dir", stopDirs.getOrDefault(e.getKey(), -1));
			version.stops.put(e.getKey(), stop);
		}
		return version;
	}

	private static int add(Line line, Map<Long, JsonObject> stops, long stopId) {
		JsonObject stop = stops.get(stopId);
		int index = line.add(stop.get("lat").getAsDouble(), stop.get("lng").getAsDouble());
		line.stopAt.add(line.cum.get(index));
		return index;
	}

	/**
	 * One direction's stop table as JSON text: [stopId, pathPointIndex, metres from the direction
	 * start, time to the next stop (or the direction end) in tens of seconds: the run at the
	 * route's avg_speed plus a 20 s dwell].
	 */
	private static String table(Line line, JsonArray stops, int[] index, int start, double length, double speed) {
		JsonArray rows = new JsonArray();
		for (int i = 0; i < stops.size(); i++) {
			double at = line.cum.get(index[i]) - line.cum.get(start);
			double next = i + 1 < stops.size() ? line.cum.get(index[i + 1]) - line.cum.get(start) : length;
			JsonArray row = new JsonArray();
			row.add(stops.get(i).getAsLong());
			row.add(index[i]);
			row.add(round(at, 1));
			row.add(Math.max(1, Math.round(((next - at) / speed + DWELL_SECONDS) / 10)));
			rows.add(row);
		}
		return rows.toString();
	}

	private static void defaults(JsonObject row, String key, int value) {
		if (!row.has(key)) row.addProperty(key, value);
	}

	static String name(Map<Long, JsonObject> stops, JsonElement id) {
		return stops.get(id.getAsLong()).get("name").getAsString();
	}

	static double round(double value, int digits) {
		double scale = Math.pow(10, digits);
		return Math.round(value * scale) / scale;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371009 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Initial bearing from the first point to the second, in degrees 0-360. */
	static double bearing(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dl = Math.toRadians(lng2 - lng1);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
}
