/*
 * A favorite stop that copies a stop's id and name when it is created. It holds a sort order that
 * callers can change, and its own id, which is assigned when it is stored.
 */
package ua.in.citybus.model;

import io.objectbox.annotation.Entity;

@Entity
public class FavStop {
	private int order = 0;
	private long id;
	private long stopId;
	private String name;
	
	public FavStop() {
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public int getOrder() {
		return order;
	}
	
	public long getStopId() {
		return stopId;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public FavStop(Stop stop) {
		stopId = stop.getId();
		name = stop.getName();
	}
	
}
