/*
 * Turns live vehicle positions into the filtered, sorted arrivals for one stop. updateRoutes maps
 * each of the stop's routes to its StopTime at that stop. loadArrivals runs buildArrivals on a
 * computation thread using that map and a static bitmask of filter flags. setFlag saves the
 * bitmask to preferences, while setFilter changes it only in memory.
 */
package app.stops;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import androidx.collection.LongSparseArray;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteArrival;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopTime;

import ads.AppPreferences;
import ads.UiUtils;

public class StopArrivalsViewModel extends ViewModel {
	/**
	 * Static, so every instance shares one bitmask, read from preferences once when the class
	 * loads.
	 */
	private static int filterFlags = AppPreferences.getStopsSmartFilter();
	static final int THRESHOLD_MS = AppPreferences.getTimeFilterThresholdMs();
	public final LongSparseArray<StopTime> arrivalsByRoute = new LongSparseArray<>();

	public int flagBit(int vehicleTypeId) {
		// Vehicle type 1 maps to bit 1, and type 3 to bit 4.
		return 1 << (vehicleTypeId - 1);
	}

	public boolean hasFlag(int flag) {
		return (flag & filterFlags) > 0;
	}

	/**
	 * @return true if did change filter flag
	 */
	public boolean setFlag(int flag, boolean isChecked) {
		final int before = filterFlags;
		filterFlags = isChecked ? before | flag : before & ~flag;
		if (before != filterFlags) {
			AppPreferences.setStopsSmartFilter(filterFlags);
			return true;
		} else {
			return false;
		}
	}

	private ObservableSource<ArrayList<Arrival>> buildArrivals(
			Collection<RouteArrival> vehicles, Route route, ArrayList<Long> routeIds, Integer i) {
		final ArrayList<Arrival> arrivals = new ArrayList<>();
		if (vehicles != null) {
			for (RouteArrival routeArrival : vehicles) {
				// Vehicles whose position is THRESHOLD_MS old or older are skipped as stale.
				long age = UiUtils.now() - routeArrival.getTimestamp();
				if (age >= THRESHOLD_MS) continue;

				Route r = routeArrival.getRoute();
				if (r == null) continue;

				long routeId = r.getId();
				// A null StopTime means the route has no time at this stop, and the test below
				// skips it, as it skips a route whose vehicle-type flag is off.
				StopTime stopTime = arrivalsByRoute.get(routeId);

				// 4096: accessible vehicles only, 32768: given route only, 8192: selected routes only
				if (stopTime == null || !hasFlag(flagBit(r.getType())) ||
						hasFlag(4096) &&
								!routeArrival.isAccessible() ||
						hasFlag(32768) && route != null &&
								routeId != route.getId() ||
						hasFlag(8192) &&
								!routeIds.contains(routeId)) {
					continue;
				}

				Arrival arrival = new Arrival(routeArrival, stopTime);
				if (arrival.getMinutes() < -30) {
					continue;
				}
				// 16384: include estimated arrivals
				if (!hasFlag(16384)
						&& arrival.isEstimated()) {
					continue;
				}
				arrivals.add(arrival);
			}
			Collections.sort(arrivals, StopArrivalsViewModel::compareArrivals);
		}
		return Observable.just(arrivals);
	}

	private static int compareArrivals(Arrival a, Arrival b) {
		// Estimated arrivals sort as if they were 30 later, so a scheduled 100 comes before an
		// estimated 80, which counts as 110. Equal values fall back to the offset.
		int ma = a.getMinutes() + (a.isEstimated() ? 30 : 0);
		int mb = b.getMinutes() + (b.isEstimated() ? 30 : 0);
		if (ma < mb) {
			return -1;
		} else if (ma > mb) {
			return 1;
		}
		return Double.compare(a.getOffset(), b.getOffset());
	}

	public Observable<ArrayList<Arrival>> loadArrivals(
			Collection<RouteArrival> vehicles, Route route, ArrayList<Long> routeIds) {
		// The single value only starts the chain, so that subscribeOn moves buildArrivals off the
		// calling thread.
		return Observable.just(1)
				.subscribeOn(io.reactivex.schedulers.Schedulers.computation())
				.flatMap(i -> buildArrivals(vehicles, route, routeIds, i))
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
	}

	public void updateRoutes(Stop stop) {
		final long stopId = stop.getId();
		final List<Long> routeIds = stop.getRouteIds();
		// Cleared first so that times from a previous stop do not remain.
		arrivalsByRoute.clear();

		for (int i = 0; i < routeIds.size(); i++) {
			final long routeId = routeIds.get(i);
			Route route = CityBusApplication.getInstance()
					.getRouteRepository().getRoute(routeId);
			if (route == null) continue;

			StopTime stopTime = (StopTime) route.getStopsByDirection((byte) 1).get(stopId);
			if (stopTime != null) {
				// stop that opens direction 1 and closes direction 2 takes direction 2's time
				ArrayList<Long> stopsA = route.getStopIds((byte) 1);
				if (!stopsA.isEmpty() && stopsA.get(0) == stopId) {
					ArrayList<Long> stopsB = route.getStopIds((byte) 2);
					int last = stopsB.size() - 1;
					if (last >= 0 && stopsB.get(last) == stopId) {
						stopTime = (StopTime) route.getStopsByDirection((byte) 2).get(stopId);
					}
				}
			} else {
				// Falls back to direction 2 when direction 1 does not pass this stop.
				stopTime = (StopTime) route.getStopsByDirection((byte) 2).get(stopId);
			}
			if (stopTime != null) {
				arrivalsByRoute.put(route.getId(), stopTime);
			}
		}
	}

	/**
	 * Safe set filter without force update
	 */
	public void setFilter(int filter, boolean isChecked) {
		// Unlike setFlag, this neither saves to preferences nor reports a change, so callers must
		// reload the list themselves.
		filterFlags = isChecked ? filterFlags | filter : filterFlags & ~filter;
	}

}
