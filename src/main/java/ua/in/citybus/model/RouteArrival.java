package ua.in.citybus.model;

import com.google.android.gms.maps.model.LatLng;

import ads.UiUtils;

/**
 * A tracked vehicle: its last report and its route. The markers of the live map carry it as their
 * tag. A vehicle missing from an answer goes stale and is dropped later; changed marks a report
 * whose marker must be redrawn.
 */
public class RouteArrival {
	private final long id;
	private Route route;
	private long version;
	private LatLng position;
	private float bearing;
	private int speed;
	private long timestamp;
	private long age;
	private int pointIndex;
	private double pointOffset;
	private int status;
	private String title;
	private String subtitle;
	private Integer eta;
	private int delay;
	private String delayText;
	private String note;
	private boolean accessible;
	private boolean badge;
	private boolean changed = true;
	private boolean stale;
	private long fetchedAt;

	public RouteArrival(ArrivalData data) {
		this.id = data.id;
		updateFrom(data);
	}

	/**
	 * Takes the values of a newer report; the time it arrived counts for dropping stale vehicles.
	 */
	public void updateFrom(ArrivalData data) {
		version = data.version;
		position = new LatLng(data.lat, data.lng);
		bearing = data.bearing;
		speed = Math.round(data.speed);
		timestamp = data.timestamp;
		age = data.age;
		pointIndex = data.pointIndex;
		pointOffset = data.pointOffset;
		status = data.status;
		title = data.title;
		subtitle = data.subtitle;
		eta = data.eta;
		delay = data.delay;
		delayText = data.delayText;
		note = data.note;
		accessible = data.accessible;
		badge = data.badge;
		fetchedAt = UiUtils.now();
	}

	/**
	 * A vehicle back in the answers after it went stale: no longer stale, and drawn anew.
	 */
	public void reload() {
		setStale(false);
		changed = true;
	}

	public long getId() {
		return id;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public long getVersion() {
		return version;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isStale() {
		return stale;
	}

	/**
	 * A stale vehicle is drawn dimmed, so a change of the flag redraws its marker.
	 */
	public void setStale(boolean stale) {
		changed |= this.stale != stale;
		this.stale = stale;
	}

	public long getFetchedAt() {
		return fetchedAt;
	}

	public LatLng getPosition() {
		return position;
	}

	public float getBearing() {
		return bearing;
	}

	/**
	 * km/h.
	 */
	public int getSpeed() {
		return speed;
	}

	/**
	 * Report time in milliseconds.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Report time in seconds.
	 */
	public long getAge() {
		return age;
	}

	/**
	 * The path point passed last, -1 when unknown; below the route's midpoint is forward.
	 */
	public int getPointIndex() {
		return pointIndex;
	}

	/**
	 * Metres from that point along the path.
	 */
	public double getPointOffset() {
		return pointOffset;
	}

	/**
	 * 0 at a stop, 1 moving, 4 silent for over 3 minutes.
	 */
	public int getStatus() {
		return status;
	}

	public CharSequence getTitle() {
		return title;
	}

	public CharSequence getSubtitle() {
		return subtitle;
	}

	/**
	 * The low-floor vehicle.
	 */
	public boolean isAccessible() {
		return accessible;
	}

	public boolean isHighlighted() {
		return accessible;
	}

	public boolean hasBadge() {
		return badge;
	}

	public boolean isAlarmEnabled() {
		return delay > 0;
	}

	public boolean hasEta() {
		return eta != null;
	}

	/**
	 * Whole minutes to the terminal of the current direction.
	 */
	public int getEta() {
		return eta;
	}

	/**
	 * Seconds late.
	 */
	public int getDelay() {
		return delay;
	}

	public String getDelayText() {
		return delayText;
	}

	public String getNote() {
		return note;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RouteArrival && ((RouteArrival) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
