package ua.in.citybus.model;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.annotation.Entity;

/**
 * A point the user searched for, kept as history. type tells which end of the trip it was.
 */
@Entity
public class SearchItem {
	/**
	 * The start (A) or the end (B) of a searched trip.
	 */
	public static final byte TYPE_A = 1;
	public static final byte TYPE_B = 2;
	
	private long id;
	private String address;
	private byte type;
	private double lat;
	private double lng;
	
	public SearchItem() {
	}
	
	public SearchItem(LatLng position, String address, byte type) {
		this.address = address;
		this.type = type;
		lat = position.latitude;
		lng = position.longitude;
	}
	
	public long getId() {
		return id;
	}
	
	public String getAddress() {
		return address;
	}
	
	public byte getType() {
		return type;
	}
	
	public double getLat() {
		return lat;
	}
	
	public double getLng() {
		return lng;
	}
	
	public LatLng getLatLng() {
		return new LatLng(lat, lng);
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
}
