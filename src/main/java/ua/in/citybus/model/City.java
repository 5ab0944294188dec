/*
 * Holds one city's settings, filled from JSON through Gson's Expose and SerializedName names and
 * stored as an ObjectBox entity. Values derived from the stored strings and coordinates (center,
 * search bounds, availability list, default route ids) are built on first request and then kept,
 * so later changes to their source fields are not reflected. Freshness is judged by comparing this
 * city's dbVersion with version numbers kept by AppPreferences and Analytics for the same id.
 */
package ua.in.citybus.model;

import android.graphics.Color;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Locale;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.SphericalUtil;

import ads.Analytics;
import ads.AppPreferences;
import ads.BundleTypeAdapterFactory;

/**
 * Stored city settings. Fields without the Expose annotation are caches that are derived lazily
 * and never written by CityCursor.
 */
@Entity
public class City {
	/**
	 * Starts at 1, so an instance made through the implicit no-argument constructor keeps 1 unless
	 * the source data sets it.
	 */
	@Expose
	private byte display = 1;
	@Expose
	private long id;
	@Expose
	private String name;
	@Expose
	private String region;
	@Expose
	private float lat;
	@Expose
	private float lng;
	@Expose
	private float zoom;
	@Expose
	private int radius;
	@Expose
	private String url;
	@SerializedName("api_url")
	@Expose
	private String apiUrl;
	@Expose
	private String logo;
	@SerializedName("color_start")
	@Expose
	private String colorStart;
	@SerializedName("color_end")
	@Expose
	private String colorEnd;
	@SerializedName("broadcast_message")
	@Expose
	private String broadcastMessage;
	@SerializedName("likes_interval")
	@Expose
	private int likesInterval;
	@SerializedName("db_version")
	@Expose
	private long dbVersion;
	@Expose
	private String routes;
	@Expose
	private String availability;
	@Expose
	private int quality;
	@Expose
	private byte beta;
	
	@SerializedName("data_holder")
	@Expose
	private String dataHolder;
	
	private ArrayList<Integer> availabilities;
	private ArrayList<Long> defaultRoutes;
	private LatLng center;
	private RectangularBounds bounds;
	
	/* getters */
	
	public int getRadius() {
		return radius;
	}
	
	public String getRegion() {
		return region;
	}
	
	public String getRoutes() {
		return routes;
	}
	
	public String getUrl() {
		return url;
	}
	
	public float getZoom() {
		return zoom;
	}
	
	/**
	 * True only if three checks all pass: the stored current version reaches dbVersion, it also
	 * reaches the version Analytics gives for flag true, and the stored major version reaches the
	 * Analytics version for flag false. For example, current 5, dbVersion 4 and an Analytics value
	 * of 6 give false.
	 */
	public boolean isUpToDate() {
		long current = AppPreferences.getDbCurrentVersion(id);
		return current >= dbVersion
			&& current >= Analytics.getVersion(id, true)
			&& AppPreferences.getDbMajorVersion(id) >= Analytics.getVersion(id, false);
	}
	
	/**
	 * Checks dbVersion alone, with none of the Analytics comparisons that isUpToDate adds.
	 */
	public boolean isDbVersionCurrent() {
		return AppPreferences.getDbCurrentVersion(id) >= dbVersion;
	}
	
	public void setDbVersion(long version) {
		this.dbVersion = version;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Plain concatenation with a trailing slash, so apiUrl "A/" and url "b" give "A/b/".
	 */
	public String getFullApiUrl() {
		return apiUrl + url + "/";
	}
	
	public String getApiUrl() {
		return apiUrl;
	}
	
	/**
	 * Parsed once from the comma-separated availability string. "1,3" gives [1, 3]; pieces are not
	 * trimmed, so "1, 3" throws NumberFormatException.
	 */
	public ArrayList<Integer> getAvailabilities() {
		if (availabilities == null) {
			String[] types = availability.split(",");
			availabilities = new ArrayList<>(types.length);
			for (String type : types) {
				availabilities.add(Integer.valueOf(type));
			}
		}
		return availabilities;
	}
	
	public String getAvailability() {
		return availability;
	}
	
	public byte getBeta() {
		return beta;
	}
	
	/**
	 * SphericalUtil offsets are in meters, so a radius of 10000 puts each corner 14142 m from the
	 * center at bearings 45 and 225. The result is built once and reused.
	 */
	public RectangularBounds getBounds() {
		if (bounds == null) {
			// corners of the square around the city circle, along its diagonal
			LatLng northEast = SphericalUtil.computeOffset(
				getCenter(), radius*1.4142, 45d);
			LatLng southWest = SphericalUtil.computeOffset(
				getCenter(), radius*1.4142, 225d);
			bounds = RectangularBounds.newInstance(southWest, northEast);
		}
		return bounds;
	}
	
	public String getBroadcastMessage() {
		return broadcastMessage;
	}
	
	/**
	 * Returns null for an empty message or JSON that Gson rejects. A new Gson is built on each
	 * call so that BundleTypeAdapterFactory can turn the JSON object into a Bundle.
	 */
	public Bundle parseBroadcastMessage() {
		if (broadcastMessage.length() == 0) {
			return null;
		}
		Gson gson = new GsonBuilder()
			.registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create();
		try {
			return gson.fromJson(broadcastMessage, Bundle.class);
		} catch (JsonSyntaxException ignore) {
			return null;
		}
	}
	
	public LatLng getCenter() {
		if (center == null) {
			center = new LatLng(lat, lng);
		}
		return center;
	}
	
	public String getColorEnd() {
		return colorEnd;
	}
	
	/**
	 * An empty string falls back to a fixed default color; Color.parseColor throws
	 * IllegalArgumentException for text it cannot parse.
	 */
	public int getColorEndValue() {
		return Color.parseColor(colorEnd.length()>0? colorEnd: "#FFC107");
	}
	
	public String getColorStart() {
		return colorStart;
	}
	
	public int getColorStartValue() {
		return Color.parseColor(colorStart.length()>0? colorStart: "#CDDC39");
	}
	
	/**
	 * The archive key is the url for the prefix and dbVersion for the suffix, so a new version
	 * changes only the suffix.
	 */
	public String getArchiveKeyPrefix() {
		return url;
	}
	
	public String getArchiveKeySuffix() {
		return String.valueOf(dbVersion);
	}
	
	public String getDataHolder() {
		return dataHolder;
	}
	
	public long getDbVersion() {
		return dbVersion;
	}
	
	/**
	 * Same lazy parse as getAvailabilities, but into Long values; "4,9" gives [4, 9].
	 */
	public ArrayList<Long> getDefaultRoutes() {
		if (defaultRoutes == null) {
			String[] slugs = routes.split(",");
			defaultRoutes = new ArrayList<>(slugs.length);
			for (String slug : slugs) {
				defaultRoutes.add(Long.valueOf(slug));
			}
		}
		return defaultRoutes;
	}
	
	public byte getDisplay() {
		return display;
	}
	
	public long getId() {
		return id;
	}
	
	public float getLat() {
		return lat;
	}
	
	public int getLikesInterval() {
		return likesInterval;
	}
	
	/**
	 * Converts days to milliseconds, and 24L keeps the product in long arithmetic: 7 days gives
	 * 604800000.
	 */
	public long getLikesIntervalMillis() {
		return likesInterval*24L*3600*1000;
	}
	
	public float getLng() {
		return lng;
	}
	
	public String getLogo() {
		return logo;
	}
	
	/**
	 * The Analytics format string receives the id first and the logo second.
	 */
	public String getLogoUrl() {
		return String.format(Analytics.getLogoUrlFormat(), id, logo);
	}
	
	public String getName() {
		return name;
	}
	
	public int getQuality() {
		return quality;
	}
	
	/* misc */
	@Override
	public String toString() {
		return String.format(Locale.US, "%d %s [%s]", id, name, url);
	}
	
}
