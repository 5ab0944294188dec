package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.maps.android.SphericalUtil;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;

/**
 * A stop of the city data. Fields without @Expose are not stored: distance is the walk in metres
 * from the searched point, set after loading, routeIds is parsed from routes on first use, and
 * favorite marks a stop the user saved, set by the screen that shows it.
 */
@Entity
public class Stop implements Parcelable {
	@Expose
	private long id;
	@Expose
	private String trackerId;
	@Expose
	private String name;
	@Expose
	private String alt = "";
	@Expose
	private float lat;
	@Expose
	private float lng;
	@Expose
	private String routes = "";
	@Expose
	private int dir;
	
	private double distance;
	private ArrayList<Long> routeIds;
	private boolean favorite;
	private boolean highlighted;
	
	public Stop() {
	}
	
	public long getId() {
		return id;
	}
	
	public String getTrackerId() {
		return trackerId;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * The alt field: the stop search matches it as well as the name.
	 */
	public String getDescription() {
		return alt;
	}
	
	public float getLat() {
		return lat;
	}
	
	public float getLng() {
		return lng;
	}
	
	public LatLng getLatLng() {
		return new LatLng(lat, lng);
	}
	
	/**
	 * Comma-separated ids of the routes that serve the stop, as stored.
	 */
	public String getRoutes() {
		return routes;
	}
	
	/**
	 * The ids in routes, e.g. "3,12" gives [3, 12]; an empty string gives an empty list.
	 */
	public ArrayList<Long> getRouteIds() {
		if (routeIds == null) {
			String[] ids = TextUtils.split(routes, ",");
			routeIds = new ArrayList<>(ids.length);
			for (String id : ids) {
				routeIds.add(Long.valueOf(id.trim()));
			}
		}
		return routeIds;
	}
	
	public int getDir() {
		return dir;
	}
	
	/**
	 * dir is the heading in degrees (0-359) of the first route leaving the stop, -1 when none.
	 */
	public boolean hasHeading() {
		return dir >= 0;
	}
	
	public int getHeading() {
		return dir;
	}
	
	/**
	 * Set by the screen that shows the stop from the stored favourites; not stored with the stop.
	 */
	public boolean isFavorite() {
		return favorite;
	}
	
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	/**
	 * The name, which a picked search suggestion puts in the search box.
	 */
	@Override
	public String toString() {
		return name;
	}
	
	public double getDistance() {
		return distance;
	}
	
	/**
	 * Metres along the sphere to another stop, e.g. the walk between two stops of a transfer.
	 */
	public double distanceTo(Stop stop) {
		return SphericalUtil.computeDistanceBetween(getLatLng(), stop.getLatLng());
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Marks a stop picked from the favourites, so the map can set it apart.
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	/**
	 * Reads in the order of writeToParcel. The walk distance travels too, so a restored journey
	 * keeps its cost.
	 */
	protected Stop(Parcel in) {
		id = in.readLong();
		trackerId = in.readString();
		name = in.readString();
		alt = in.readString();
		lat = in.readFloat();
		lng = in.readFloat();
		routes = in.readString();
		dir = in.readInt();
		distance = in.readDouble();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(trackerId);
		dest.writeString(name);
		dest.writeString(alt);
		dest.writeFloat(lat);
		dest.writeFloat(lng);
		dest.writeString(routes);
		dest.writeInt(dir);
		dest.writeDouble(distance);
	}
	
	public static final Parcelable.Creator<Stop> CREATOR = new Parcelable.Creator<Stop>() {
		@Override
		public Stop createFromParcel(Parcel in) {
			return new Stop(in);
		}
		
		@Override
		public Stop[] newArray(int size) {
			return new Stop[size];
		}
	};
	
}
