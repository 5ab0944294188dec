package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;

/**
 * Vehicle positions and route counts for update?v=3700 and update/status/?v=3700.
 *
 * A vehicle (in <url>.json "vehicles") runs round its route's path (latest data version) at its
 * speed in km/h, starting at fraction phase of the loop at the epoch. It reports every
 * report_every seconds; a vehicle with lag stopped reporting lag seconds ago. Its position is
 * the one at its last report.
 *
 * Keys of each vehicle object in the update answer (snake_case, as the app's ArrivalData reads):
 * - id: vehicle id (long); route_id: route id (long)
 * - version: report counter (long), changes with every new report
 * - lat, lng: position at the report (degrees); bearing: heading along the path (degrees 0-360)
 * - speed: km/h
 * - timestamp: report time in milliseconds since the epoch; age: the same time in seconds
 * - point_index: path point the vehicle passed last (below the route's midpoint = forward);
 *   point_offset: metres from that point along the path
 * - status: 0 within 25 m of a stop, 1 moving, 4 no report for over 180 s
 * - title: board number; subtitle: "to " + the terminal stop of the current direction
 * - eta: whole minutes to that terminal; delay: seconds late; delay_text: "" or "N min late"
 * - note: text shown on the vehicle sheet, usually ""
 * - accessible: low floor (boolean); badge: show the badge (boolean)
 */
final class Vehicles {
	private final CityData data;

	Vehicles(CityData data) {
		this.data = data;
	}

	/**
	 * Vehicles of the given routes (every route when routeIds is null), inside bounds
	 * {north, east, south, west} when bounds is not null.
	 */
	JsonArray positions(Collection<Long> routeIds, double[] bounds, long now) {
		JsonArray answer = new JsonArray();
		for (Map.Entry<String, JsonArray> city : data.vehicles.entrySet()) {
			CityData.Version version = data.latest(city.getKey());
			for (JsonElement e : city.getValue()) {
				JsonObject vehicle = position(e.getAsJsonObject(), version, now);
				if (vehicle == null || routeIds != null && !routeIds.contains(vehicle.get("route_id").getAsLong())) {
					continue;
				}
				double lat = vehicle.get("lat").getAsDouble();
				double lng = vehicle.get("lng").getAsDouble();
				if (bounds == null || lat <= bounds[0] && lng <= bounds[1] && lat >= bounds[2] && lng >= bounds[3]) {
					answer.add(vehicle);
				}
			}
		}
		return answer;
	}

	/** Every route of every city mapped to its vehicles that reported within threshold seconds. */
	JsonObject counts(long threshold, long now) {
		JsonObject answer = new JsonObject();
		for (Map.Entry<String, JsonArray> city : data.vehicles.entrySet()) {
			CityData.Version version = data.latest(city.getKey());
			for (Long routeId : version.routes.keySet()) {
				int count = 0;
				for (JsonElement e : city.getValue()) {
					JsonObject vehicle = position(e.getAsJsonObject(), version, now);
					if (vehicle != null && vehicle.get("route_id").getAsLong() == routeId
							&& now - vehicle.get("timestamp").getAsLong() <= threshold * 1000) {
						count++;
					}
				}
				answer.addProperty(String.valueOf(routeId), count);
			}
		}
		return answer;
	}

	/** The vehicle's last report, or null when its route is not in the latest data. */
	private static JsonObject position(JsonObject in, CityData.Version version, long now) {
		long routeId = in.get("route_id").getAsLong();
		CityData.Line line = version.lines.get(routeId);
		if (line == null) {
			return null;
		}
		JsonObject route = version.routes.get(routeId);
		double kmh = in.has("speed") ? in.get("speed").getAsDouble() : route.get("avg_speed").getAsDouble();
		long every = in.has("report_every") ? in.get("report_every").getAsLong() : 10;
		long lag = in.has("lag") ? in.get("lag").getAsLong() : 0;
		long reported = Math.floorDiv(now / 1000 - lag, every) * every;
		double total = line.length();
		double s = (in.get("phase").getAsDouble() * total + kmh / 3.6 * reported) % total;

		int i = 0;
		while (i < line.points.size() - 2 && line.cum.get(i + 1) <= s) {
			i++;
		}
		double[] a = line.points.get(i);
		double[] b = line.points.get(i + 1);
		double offset = s - line.cum.get(i);
		double f = offset / (line.cum.get(i + 1) - line.cum.get(i));
		boolean forward = i < line.midpoint;
		double end = forward ? line.cum.get(line.midpoint) : total;
		int status = 1;
		for (double at : line.stopAt) {
			if (Math.abs(at - s) < 25) {
				status = 0;
			}
		}
		if (now - reported * 1000 > 180000) {
			status = 4;
		}
		int delay = in.has("delay") ? in.get("delay").getAsInt() : 0;

		JsonObject out = new JsonObject();
		out.addProperty("id", in.get("id").getAsLong());
		out.addProperty("route_id", routeId);
		out.addProperty("version", reported / every);
		out.addProperty("lat", CityData.round(a[0] + (b[0] - a[0]) * f, 6));
		out.addProperty("lng", CityData.round(a[1] + (b[1] - a[1]) * f, 6));
		out.addProperty("bearing", CityData.round(CityData.bearing(a[0], a[1], b[0], b[1]), 1));
		out.addProperty("speed", kmh);
		out.addProperty("timestamp", reported * 1000);
		out.addProperty("age", reported);
		out.addProperty("point_index", i);
		out.addProperty("point_offset", CityData.round(offset, 1));
		out.addProperty("status", status);
		out.addProperty("title", in.get("board").getAsString());
		out.addProperty("subtitle", "to " + version.stops.get(forward ? line.lastForward : line.lastBackward).get("name").getAsString());
		out.addProperty("eta", (long) Math.ceil((end - s) / (kmh / 3.6) / 60));
		out.addProperty("delay", delay);
		out.addProperty("delay_text", delay >= 60 ? delay / 60 + " min late" : "");
		out.addProperty("note", in.has("note") ? in.get("note").getAsString() : "");
		out.addProperty("accessible", in.has("accessible") && in.get("accessible").getAsBoolean());
		out.addProperty("badge", in.has("badge") && in.get("badge").getAsBoolean());
		return out;
	}
}
