/*
 * A saved group of favorite routes. The route ids are kept as a string joined with ", ", and the
 * route names are kept as JSON of a map from route type to names. One constructor takes these
 * stored strings as they are. The other builds them from an id list and a name map and keeps the
 * list as the parsed cache. routesList is runtime data set by callers.
 */
package ua.in.citybus.model;

import android.text.TextUtils;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import androidx.collection.ArrayMap;

import com.google.gson.Gson;

@Entity
public class FavRoute {
	private int order = 0;
	private long id;
	private String name;
	private String routes;
	private String routeNamesJSON;
	private ArrayList<Long> routeIDs;
	private List<Route> routesList;
	
	/**
	 * Keeps first-seen key order and input order within each type: routes (type 1 "A"), (type 2
	 * "B"), (type 1 "C") give {1: [A, C], 2: [B]}.
	 */
	public static ArrayMap<Integer, List<String>> groupNamesByType
		(List<Route> routes) {
		ArrayMap<Integer, List<String>> result = new ArrayMap<>();
		for (Route route : routes) {
			int type = route.getType();
			if (!result.containsKey(type)) {
				result.put(type, new ArrayList<>());
			}
			result.get(type).add(route.getName());
		}
		return result;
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
	
	/**
	 * Splits on the exact ", " separator used when joining, so "3, 17" gives [3, 17].
	 * TextUtils.split returns an empty array for empty text, which yields an empty list.
	 */
	public ArrayList<Long> getRouteIds() {
		if (routeIDs == null) {
			String[] ids = TextUtils.split(routes, ", ");
			routeIDs = new ArrayList<>(ids.length);
			for (String id : ids) {
				routeIDs.add(Long.valueOf(id));
			}
		}
		return routeIDs;
	}
	
	String getRouteNamesJson() {
		return routeNamesJSON;
	}
	
	public String getRoutes() {
		return routes;
	}
	
	public List<Route> getRoutesList() {
		return routesList;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public void setRoutesList(List<Route> routesList) {
		this.routesList = routesList;
	}
	
	public FavRoute() {
	}
	
	public FavRoute(String name, String ids, String routeNamesJSON) {
		this.name = name;
		this.routes = ids;
		this.routeNamesJSON = routeNamesJSON;
	}
	
	/**
	 * Joins the ids with ", " so that getRouteIds can split them back, and serializes the name map
	 * with the application's shared Gson.
	 */
	public FavRoute
		(String name,
		 ArrayList<Long> ids,
		 ArrayMap<Integer, List<String>> routeNames) {
		this.name = name;
		this.routeIDs = ids;
		this.routes = TextUtils.join(", ", ids);
		Gson gson = CityBusApplication.getGson();
		this.routeNamesJSON = gson.toJson(routeNames);
	}
	
}
