package ua.in.citybus.model;

import com.google.gson.annotations.Expose;

/**
 * One vehicle of the tracking answer (update?v=3700), read by Gson with snake_case keys:
 * route_id, point_index and so on. RouteArrival takes the rest of the values from here.
 */
public class ArrivalData {
	@Expose
	long id;
	@Expose
	long routeId;
	@Expose
	long version;
	@Expose
	double lat;
	@Expose
	double lng;
	@Expose
	float bearing;
	@Expose
	float speed;
	@Expose
	long timestamp;
	@Expose
	long age;
	@Expose
	int pointIndex = -1;
	@Expose
	double pointOffset;
	@Expose
	int status;
	@Expose
	String title;
	@Expose
	String subtitle;
	@Expose
	Integer eta;
	@Expose
	int delay;
	@Expose
	String delayText;
	@Expose
	String note;
	@Expose
	boolean accessible;
	@Expose
	boolean badge;

	public long getId() {
		return id;
	}

	public long getRouteId() {
		return routeId;
	}

	public long getVersion() {
		return version;
	}
}
