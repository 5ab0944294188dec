/*
 * Stores and queries the app's transit data in ObjectBox. One shared store holds the list of
 * cities. A second store, opened per city id, holds that city's routes, stops, favourites and
 * search history. The constructor fills the city list from a password-protected zip in assets, and
 * may migrate bundled Lutsk data into store 1. openStore keeps one per-city store open at a time,
 * and every per-city box getter reads through currentStore(). So after switchStore, importCity or
 * closeStore, every later query runs against the newly opened store.
 */
package ads;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import lombok.SneakyThrows;

import resources.StringIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.BoxStoreFactory;
import ua.in.citybus.model.City;
import ua.in.citybus.model.City_;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavRoute_;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.FavStop_;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteEntityInfo;
import ua.in.citybus.model.SearchItem;
import ua.in.citybus.model.SearchItemEntityInfo;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopEntityInfo;

public class CityRepository {
	
	private Gson gson;
	private Box<City> cityBox;
	/**
	 * The per-city boxes are bound to store. openStore sets them all to null when it changes
	 * stores, so their getters rebind them on next use.
	 */
	private Box<Route> routeBox;
	private Box<Stop> stopBox;
	private Box<FavRoute> favRouteBox;
	private Box<FavStop> favStopBox;
	private Box<SearchItem> searchItemBox;
	private BoxStore store;
	private BoxStore citiesStore;
	/**
	 * Id of the per-city store that store was opened for; -1 until a store is opened and again
	 * after closeStore deletes one.
	 */
	private long storeId = -1;

	/**
	 * An IOException during setup is only printed; construction still completes.
	 */
	public CityRepository(Context context) {
		
		try {
			initStores(context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on first use against whatever store currentStore() returns at that moment.
	 */
	@NonNull
	private Box<FavStop> favStopBox() {
		if (favStopBox == null)
			favStopBox = currentStore().boxFor(FavStop.class);

		return favStopBox;
	}

	@NonNull
	private Gson gson() {
		if (gson == null)
			gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

		return gson;
	}

	@NonNull
	@SneakyThrows
	public static InputStream openAsset(@NonNull Context context, String path) {
		InputStream stream;
		try {
			stream = context.getAssets().open(path);
		} catch (IOException e) {
			IOException exception = new IOException("Missing " + path + " archive in assets");
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
		return stream;
	}

	@NonNull
	private Box<Route> routeBox() {
		if (routeBox == null)
			routeBox = currentStore().boxFor(Route.class);

		return routeBox;
	}

	@NonNull
	private Box<SearchItem> searchItemBox() {
		if (searchItemBox == null)
			searchItemBox = currentStore().boxFor(SearchItem.class);

		return searchItemBox;
	}

	@NonNull
	private Box<Stop> stopBox() {
		if (stopBox == null)
			stopBox = currentStore().boxFor(Stop.class);

		return stopBox;
	}

	/**
	 * The cities store is opened first because cityBox() reads citiesStore. The Lutsk step runs
	 * only when lutsk.db is among the bundled database assets.
	 */
	private void initStores(@NonNull Context context) throws IOException {
		String dbDirectoryName = "cities";
		citiesStore = BoxStoreFactory.builder().androidContext(context).name(dbDirectoryName).build();
		Gson gson = gson();
		// Cities are copied again when the stored version is below this value or when
		// cityBox().isEmpty() holds. copyCitiesDatabase writes the same value back, so the next start
		// skips the copy.
		if (AppPreferences.getCitiesVersion() < 1729500000L || cityBox().isEmpty())
			copyCitiesDatabase(context);
		if (Arrays.asList(context.getResources().getAssets().list("databases")).contains("lutsk.db")) {
			// migrate Lutsk data
			File dbDir = new File(context.getFilesDir() + "/objectbox/objectbox");
			boolean dbMigrated = false;
			if (dbDir.exists()) {
				// A store left in the default objectbox directory is renamed to city_1, the name
				// openStore(1) builds, and a successful rename forces a fresh copy of the Lutsk
				// data into it.
				dbMigrated = dbDir.renameTo(new File(context.getFilesDir() + "/objectbox/city_1"));
			}
			long archiveVersion = AppPreferences.getDbMajorVersion(1);
			long dbVersion = AppPreferences.getDbCurrentVersion(1);
			// && binds tighter than ||, so the copy runs when both version checks hold, or when
			// the rename succeeded. For example, stored values 0 and 0 copy, while 0 and a value
			// above the constant copy only after a rename.
			if (archiveVersion < 1729500000L && dbVersion <= 1729500000L || dbMigrated)
				copyLutskDatabase(context, openStore(1), gson);
		}
	}

	/**
	 * The asset is first written to a real file because ZipFile reads from disk. Existing cities
	 * are removed before the new list is put, so cities no longer in the archive disappear.
	 */
	private void copyCitiesDatabase(final @NonNull Context context) throws IOException {
		InputStream asset = openAsset(context, "databases/cities.db");
		File file = new File(context.getFilesDir(), "cities.db");
		String password = context.getResources().getString(StringIds.archive_password);

		copyStream(asset, new FileOutputStream(file));
		List<City> cities = readCities(file, password, gson());
		Box<City> cityBox = cityBox();
		cityBox.removeAll();
		cityBox.put(cities);
		file.delete();
		// Written last, so if any earlier step throws, the old version stays and the next start
		// copies again.
		AppPreferences.setCitiesVersion(1729500000L);
	}

	/**
	 * Replaces routes first, then stops, in the given store, each box emptied before its new list
	 * is put. It uses the app's resource password rather than a per-city key.
	 */
	private void copyLutskDatabase(final @NonNull Context context, @NonNull BoxStore store, @NonNull Gson gson) throws IOException {
		InputStream asset = openAsset(context, "databases/lutsk.db");
		File file = new File(context.getFilesDir(), "lutsk.db");

		copyStream(asset, new FileOutputStream(file));

		String password = context.getResources().getString(StringIds.archive_password);
		ZipFile zip = new ZipFile(file, password.toCharArray());

		FileHeader fileHeader;
		InputStream stream;
		List<Route> routes;
		List<Stop> stops;

		// Write routes
		fileHeader = zip.getFileHeader("routes.json");
		stream = zip.getInputStream(fileHeader);
		routes = gson.fromJson(new InputStreamReader(stream), new TypeToken<List<Route>>() {
		}.getType());
		Box<Route> routeBox = store.boxFor(Route.class);
		routeBox.removeAll();
		routeBox.put(routes);

		// Write stops
		fileHeader = zip.getFileHeader("stops.json");
		stream = zip.getInputStream(fileHeader);
		stops = gson.fromJson(new InputStreamReader(stream), new TypeToken<List<Stop>>() {
		}.getType());
		Box<Stop> stopBox = store.boxFor(Stop.class);
		stopBox.removeAll();
		stopBox.put(stops);
		zip.close();
		file.delete();
		// Records the version constant for city id 1 in AppPreferences; initStores compares its
		// stored values against the same constant on later starts.
		AppPreferences.setDbVersions(1729500000L, 1);
	}

	private static int compareCitiesByName(Collator collator, City city1, City city2) {
		String name1 = city1.getName();
		String name2 = city2.getName();
		return collator.compare(name1, name2);
	}

	/**
	 * Sorts by position in order. An id absent from order gets -1 from indexOf and so sorts before
	 * every listed id. Example: with order [7, 3], route 3 against route 7 gives 1 - 0 = 1, so 7
	 * comes first.
	 */
	private static int compareRoutesByOrder(List<Long> order, Route r1, Route r2) {
		return order.indexOf(r1.getId()) - order.indexOf(r2.getId());
	}

	/**
	 * Case-insensitive substring match on the address, lower-casing both sides with the default
	 * locale.
	 */
	private static boolean matchesSearchItem(String query, SearchItem item) {
		return item.getAddress().toLowerCase().contains(query.toLowerCase());
	}

	/**
	 * Same position rule as compareRoutesByOrder: unlisted ids get -1 and sort first.
	 */
	private static int compareStopsByOrder(List<Long> order, Stop s1, Stop s2) {
		return order.indexOf(s1.getId()) - order.indexOf(s2.getId());
	}

	/**
	 * Expects q already lower-cased, as searchStops passes it; only the name and description are
	 * lower-cased here.
	 */
	private static boolean matchesStopQuery(String q, Stop s) {
		return s.getName().toLowerCase().contains(q) || s.getDescription().toLowerCase().contains(q);
	}

	/**
	 * Copies in 1 KB chunks until read returns -1, then closes both streams, so callers must not
	 * use either one afterwards. If a read or write throws, neither stream is closed here.
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[1024];
		for (int n; (n = inputStream.read(buffer)) != -1; ) {
			outputStream.write(buffer, 0, n);
		}
		inputStream.close();
		outputStream.close();
	}

	/**
	 * The file is deleted in every case, including success. On IOException the error is printed
	 * and null is returned.
	 */
	@Nullable
	public static List<City> readCities(@NonNull File file, String password, @NonNull Gson gson) {
		// Closing the zip closes the entry stream opened from it.
		try (ZipFile zip = new ZipFile(file, password.toCharArray())) {
			FileHeader fileHeader = zip.getFileHeader("cities.json");
			InputStream stream = zip.getInputStream(fileHeader);
			return gson.fromJson(new InputStreamReader(stream), new TypeToken<List<City>>() {
			}.getType());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			file.delete();
		}
		return null;
	}

	/**
	 * Unboxes each element; a null element throws NullPointerException.
	 */
	private long[] toLongArray(List<Long> list) {
		final int size = list.size();
		long[] ret = new long[size];
		for (int i = 0; i < size; i++) {
			ret[i] = list.get(i);
		}
		return ret;
	}

	/**
	 * Each string must parse as an int, for example "3" gives 3; any other text throws
	 * NumberFormatException. Array order follows the set's iteration order.
	 */
	private int[] toIntArray(Set<String> set) {
		final int size = set.size();
		int[] ret = new int[size];
		int i = 0;
		for (String s : set) {
			ret[i++] = Integer.parseInt(s);
		}
		return ret;
	}

	/**
	 * Bound to citiesStore, which never changes after initStores, so openStore does not reset this
	 * field.
	 */
	private Box<City> cityBox() {
		if (cityBox == null)
			cityBox = citiesStore.boxFor(City.class);

		return cityBox;
	}

	/**
	 * Returns the open store for storeId, reopening it if it was closed.
	 */
	private BoxStore currentStore() {
		return openStore(storeId);
	}

	/**
	 * Synchronized so that two threads cannot both replace store. Asking for the id already open
	 * returns that store unchanged. Any other id closes the current store first, so this
	 * repository holds at most one per-city store open.
	 */
	private synchronized BoxStore openStore(final long id) {
		if (store != null && !store.isClosed()) {
			if (id == storeId)
				return store;
			else
				store.close();
		}
		// boxes of the previous store must not be reused
		routeBox = null;
		stopBox = null;
		favRouteBox = null;
		favStopBox = null;
		searchItemBox = null;
		// storeId is updated before the build, so later currentStore() calls keep asking for this
		// id.
		storeId = id;
		// Each city gets its own directory; for example, id 12 opens city_12.
		String dbDirectoryName = "city_" + id;
		CityBusApplication application = CityBusApplication.getInstance();

		return (store = BoxStoreFactory.builder().androidContext(application).name(dbDirectoryName).build());
	}

	private Box<FavRoute> favRouteBox() {
		if (favRouteBox == null)
			favRouteBox = currentStore().boxFor(FavRoute.class);

		return favRouteBox;
	}

	@Nullable
	public Route getRoute(long id) {
		return routeBox().get(id);
	}

	/**
	 * Ids sorted by type, then numeric name, then name; UiUtils turns the long[] from findIds into
	 * a list.
	 */
	public ArrayList<Long> getRouteIds() {
		return UiUtils.toLongList(routeBox()
				.query()
				.order(RouteEntityInfo.typeProperty)
				.order(RouteEntityInfo.nameNumericProperty)
				.order(RouteEntityInfo.nameProperty)
				.build()
				.findIds());
	}

	public List<Integer> getRouteOrders() {
		return getRouteOrders(null);
	}

	/**
	 * Returns the distinct type values of stored routes. When a list is given, only routes whose
	 * id is in that list count.
	 */
	public List<Integer> getRouteOrders(@Nullable List<Long> activeCategoryIds) {
		QueryBuilder<Route> routes = routeBox().query()
				.order(RouteEntityInfo.typeProperty);

		if (activeCategoryIds != null) {
			long[] categories = new long[activeCategoryIds.size()];
			for (int i = 0; i < activeCategoryIds.size(); i++)
				categories[i] = activeCategoryIds.get(i);

			routes = routes.in(RouteEntityInfo.idProperty, categories);
		}
		return UiUtils.toIntegerList(routes
				.build()
				.property(RouteEntityInfo.typeProperty)
				.distinct()
				.findInts());
	}

	/**
	 * Groups routes into a SparseArray keyed by type. Every type in orderFilter gets an entry even
	 * if no route has it, while other types appear only when a route has them. Example: filter [1,
	 * 3] with routes of type 1 only yields keys 1 and 3, with 3 holding an empty list.
	 */
	public SparseArray<List<Route>> getRoutesByOrder(@Nullable List<Long> categories, @Nullable List<Integer> orderFilter) {
		SparseArray<List<Route>> orders = new SparseArray<>();

		Set<String> orderFilterStrings = null;
		if (orderFilter != null) {
			orderFilterStrings = new HashSet<>(orderFilter.size());
			for (int order : orderFilter) {
				orders.put(order, new ArrayList<>());
				// Turned into strings because findRoutes takes a Set<String>; toIntArray parses
				// them back.
				orderFilterStrings.add(String.valueOf(order));
			}
		}
		List<Route> routes = findRoutes(categories, orderFilterStrings);

		for (Route route : routes) {
			int type = route.getType();
			if (orders.indexOfKey(type) < 0)
				orders.put(type, new ArrayList<>());

			List<Route> orderRoutes = orders.get(type);
			orderRoutes.add(route);
		}
		return orders;
	}

	/**
	 * Both filters are optional. A null categories list skips the id filter, and an empty
	 * orderFilter counts as no type filter.
	 */
	public List<Route> findRoutes(@Nullable List<Long> categories, @Nullable Set<String> orderFilter) {

		QueryBuilder<Route> builder = routeBox().query()
				.order(RouteEntityInfo.typeProperty)
				.order(RouteEntityInfo.nameNumericProperty)
				.order(RouteEntityInfo.nameProperty);

		if (categories != null)
			builder.in(RouteEntityInfo.idProperty, toLongArray(categories));

		if (orderFilter != null && !orderFilter.isEmpty())
			builder.in(RouteEntityInfo.typeProperty, toIntArray(orderFilter));
			
		return builder.build().find();
	}

	/**
	 * Reorders the query result to follow the order of ids in categories, and marks every returned
	 * route as selected.
	 */
	public List<Route> getSortedRoutes(@Nullable List<Long> categories, @Nullable Set<String> orderFilter, boolean favOnTop) {
		List<Route> routes = findRoutes(categories, orderFilter);
		Collections.sort(routes, (r1, r2) -> compareRoutesByOrder(categories, r1, r2));
		for (Route route : routes)
			route.setSelected(true);

		return routes;
	}

	/**
	 * Newest first, by descending id. A null or empty query returns all items; otherwise the
	 * filter runs in Java on each stored item.
	 */
	public List<SearchItem> searchItems(String query) {

		QueryBuilder<SearchItem> builder = searchItemBox().query();
		if (query != null && !query.isEmpty())
			builder = builder.filter(item -> matchesSearchItem(query, item));

		return builder.orderDesc(SearchItemEntityInfo.idProperty)
				.build()
				.find();
	}
	@Nullable
	public Stop getStop(long id) {
		return stopBox().get(id);
	}

	public List<Stop> getAllStops() {
		return stopBox().getAll();
	}

	/**
	 * First fetches stops inside a lat/lng box around center. It then sets each stop's distance
	 * and drops those farther than radius metres, so the result is a circle. Example: radius 500
	 * puts the corners about 707 m away at 45° and 225°, giving a box with a half-side of about
	 * 500 m.
	 */
	public List<Stop> getNearbyStops(LatLng center, int radius) {
		// half diagonal of a square with the given half side
		double radiusMultiplier = 1.4142;
		LatLng ne = SphericalUtil.computeOffset(center, radius * radiusMultiplier, 45);
		LatLng sw = SphericalUtil.computeOffset(center, radius * radiusMultiplier, 225);
		LatLngBounds bounds = new LatLngBounds(sw, ne);
		List<Stop> stops = getStopsInBounds(bounds);
		// exclude stops out of the distance threshold
		if (stops != null) {
			for (int i = 0; i < stops.size(); i++) {
				Stop stop = stops.get(i);
				stop.setDistance(SphericalUtil.computeDistanceBetween(stop.getLatLng(), center));
				if (stop.getDistance() > radius) {
					// The i-- after remove keeps the loop on the element that slid into position
					// i.
					stops.remove(i);
					i--;
				}
			}
		}

		return stops;
	}

	/**
	 * Inclusive ranges on latitude and longitude, results ordered by id.
	 */
	public List<Stop> getStopsInBounds(LatLngBounds bounds) {
		return stopBox().query()
				.between(StopEntityInfo.latProperty, bounds.southwest.latitude, bounds.northeast.latitude)
				.between(StopEntityInfo.lngProperty, bounds.southwest.longitude, bounds.northeast.longitude)
				.order(StopEntityInfo.idProperty)
				.build()
				.find();
	}

	/**
	 * query must be non-null. It is lowered once, then matched in Java against every stop, and the
	 * result is ordered by name.
	 */
	public List<Stop> searchStops(String query) {
		final String loweredQuery = query.toLowerCase();
		return stopBox().query()
				.filter(s -> matchesStopQuery(loweredQuery, s))
				.order(StopEntityInfo.nameProperty)
				.build()
				.find();
	}

	/**
	 * Fetches each listed stop once, then reorders them to match stopOrder. A stop whose id is
	 * listed twice appears once, placed by its first occurrence.
	 */
	public List<Stop> getSortedStops(@NonNull List<Long> stopOrder) {
		List<Stop> stops = stopBox().query()
				.in(StopEntityInfo.idProperty, toLongArray(stopOrder))
				.order(StopEntityInfo.idProperty)
				.build()
				.find();
		Collections.sort(stops, (s1, s2) -> compareStopsByOrder(stopOrder, s1, s2));

		return stops;
	}

	/**
	 * One stop per id, in the order of ids, repeats kept; ids with no stored stop are skipped.
	 */
	public List<Stop> getStops(@NonNull List<Long> ids) {
		List<Stop> stops = new ArrayList<>(ids.size());
		for (long id : ids) {
			// One get per id, unlike getSortedStops, which uses a single query.
			Stop stop = stopBox().get(id);
			if (stop != null)
				stops.add(stop);
		}
		return stops;
	}

	@NonNull
	public Route getFirstRoute(@NonNull ArrayList<Long> activeCategories) {
		Route route = null;
		for (int i = 0; route == null && i < activeCategories.size(); i++) {
			route = getRoute(activeCategories.get(i));
		}
		if (route == null) {
			List<Route> routes = findRoutes(null, null);
			route = routes.get(0);
		}

		return route;
	}

	/**
	 * Among stops within 1000 m, picks the one with the most route ids. On a tie the earlier stop
	 * in id order is kept, since only a strictly larger count replaces it. With no stop in range,
	 * it falls back to the first stored stop.
	 */
	public Stop getClosestStop(LatLng location) {
		List<Stop> nearbyStops = getNearbyStops(location, 1000);
		Stop closestStop = null;
		int maxRoutes = -1;
		if (!nearbyStops.isEmpty()) {
			for (Stop stop : nearbyStops) {
				int stopRouteCount = stop.getRouteIds().size();
				if (stopRouteCount > maxRoutes) {
					maxRoutes = stopRouteCount;
					closestStop = stop;
				}
			}
		} else {
			closestStop = getAllStops().get(0);
		}

		return closestStop;
	}

	/**
	 * Switches the repository to the city's store, then replaces its routes and stops from the
	 * archive. city.json is optional; when present, it is put into that store's City box. The
	 * password joins the city's two key parts with a slash. The archive is deleted whether or not
	 * the import succeeds, and false is returned only for IOException.
	 */
	public boolean importCity(@NonNull City city, @NonNull File file) {
		BoxStore store = openStore(city.getId());
		String password = city.getArchiveKeyPrefix() + "/" + city.getArchiveKeySuffix();
		try (ZipFile zip = new ZipFile(file, password.toCharArray())) {

			FileHeader fileHeader;
			InputStream stream;
			List<Route> routes;
			List<Stop> stops;
			City cityData;

			// Write routes
			fileHeader = zip.getFileHeader("routes.json");
			stream = zip.getInputStream(fileHeader);
			routes = gson.fromJson(new InputStreamReader(stream), new TypeToken<List<Route>>() {
			}.getType());
			Box<Route> routeBox = store.boxFor(Route.class);
			routeBox.removeAll();
			routeBox.put(routes);

			// Write stops
			fileHeader = zip.getFileHeader("stops.json");
			stream = zip.getInputStream(fileHeader);
			stops = gson.fromJson(new InputStreamReader(stream), new TypeToken<List<Stop>>() {
			}.getType());
			Box<Stop> stopBox = store.boxFor(Stop.class);
			stopBox.removeAll();
			stopBox.put(stops);

			fileHeader = zip.getFileHeader("city.json");
			if (fileHeader != null) {
				// Write city data
				stream = zip.getInputStream(fileHeader);
				cityData = gson.fromJson(new InputStreamReader(stream), new TypeToken<City>() {
				}.getType());
				store.boxFor(City.class).put(cityData);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			file.delete();
		}
		return true;
	}

	public boolean isStoreOpen(long id) {
		return store != null && !store.isClosed() && storeId == id;
	}

	public boolean closeStore(long id, boolean delete) {
		// Opening the store first means closing a city that is not current still switches the
		// repository to it.
		BoxStore store = openStore(id);
		// Resets the stored versions for this id to 0; if it is the current city, the app also
		// clears its current-city choice.
		AppPreferences.setDbVersions(0, id);
		if (id == AppPreferences.getCityId()) CityBusApplication.clearCurrentCity();
		// With delete, the store is closed and deleteAllFiles()'s result is returned. Otherwise the store
		// stays open and the method returns true.
		if (delete) {
			storeId = -1;
			store.close();
			return store.deleteAllFiles();
		} else {
			store.boxFor(Route.class).removeAll();
			store.boxFor(Stop.class).removeAll();
			return true;
		}
	}

	/**
	 * Keeps the newest limit items, since searchItems(null) returns them newest first, and removes
	 * the rest. Example: 12 items with limit 10 removes the two oldest.
	 */
	public void trimSearchHistory(int limit) {
		List<SearchItem> history = searchItems(null);
		if (history.size() > limit)
			searchItemBox().remove(history.subList(limit, history.size()));
	}

	public void saveFavRoute(FavRoute route) {
		favRouteBox().put(route);
	}

	public void removeFavStopById(long id) {
		favStopBox().remove(id);
	}

	public void removeRoutes(List<Long> routes) {
		routeBox().removeByIds(routes);
	}

	public void saveFavStop(FavStop favStop) {
		favStopBox().put(favStop);
	}

	public void removeStops(List<Long> stops) {
		stopBox().removeByIds(stops);
	}

	public void deleteFavRoute(FavRoute fr) {
		favRouteBox().remove(fr);
	}

	/**
	 * Treats a route with disabled = 1 as a favourite. Routes in checked that are not yet
	 * favourites get 1, and favourites missing from checked get 0. Example: favourites [1, 2] and
	 * checked [2, 3] set route 3 to 1 and route 1 to 0, leaving route 2 untouched. A null list
	 * changes nothing.
	 */
	public void updateFavoriteRoutes(@Nullable List<Long> checked) {
		if (checked == null)
			return;
		List<Long> favorites = UiUtils.toLongList(routeBox().query()
				.equal(RouteEntityInfo.disabledProperty, 1L)
				.build()
				.findIds());
		List<Long> addFav = new ArrayList<>(checked);
		addFav.removeAll(favorites);
		List<Route> newFav = findRoutes(addFav, null);
		if (!newFav.isEmpty()) {
			for (Route r : newFav)
				r.setDisabled(1);

			saveRoutes(newFav);
		}
		favorites.removeAll(checked);
		List<Route> unFav = findRoutes(favorites, null);
		if (!unFav.isEmpty()) {
			for (Route r : unFav)
				r.setDisabled(0);

			saveRoutes(unFav);
		}
	}

	public void saveFavRoutes(@NonNull List<FavRoute> routes) {
		favRouteBox().put(routes);
	}

	public void deleteFavStop(FavStop favStop) {
		favStopBox().remove(favStop);
	}

	public void saveFavStops(List<FavStop> stops) {
		favStopBox().put(stops);
	}

	/**
	 * An item counts as the same place when its address matches exactly, or when both coordinates
	 * are within 1e-7 degrees. Matches are removed before the put, so each place keeps a single
	 * entry.
	 */
	public void saveSearchItem(SearchItem searchItem) {
		Box<SearchItem> box = searchItemBox();
		// delete if exists
		List<SearchItem> existing = box
				.query(SearchItemEntityInfo.addressProperty.equal(searchItem.getAddress())
						.or(SearchItemEntityInfo.latProperty.equal(searchItem.getLatLng().latitude, 1e-07)
								.and(SearchItemEntityInfo.lngProperty.equal(searchItem.getLatLng().longitude, 1e-07))))
				.build()
				.find();

		if (!existing.isEmpty())
			box.remove(existing);

		box.put(searchItem);
	}

	/**
	 * Opens the store for storeId, closing any other per-city store; the per-city box getters then
	 * read from it.
	 */
	public void switchStore(long storeId) {
		openStore(storeId);
	}

	/**
	 * Lists cities whose display is unset or non-zero. The query orders by name, then sort()
	 * reorders the result with a Ukrainian collator, so names follow that language's alphabet
	 * rather than raw code points.
	 */
	public List<City> getCitiesSorted() {

		Collator collator = Collator.getInstance(new Locale("uk"));
		// sort cities by name
		return cityBox().query()
				.notEqual(City_.display, 0L)
				.or()
				.isNull(City_.display)
				.order(City_.name)
				.sort((city1, city2) -> compareCitiesByName(collator, city1, city2))
				.build()
				.find();
	}

	public void saveCities(final @NonNull List<City> cities) {
		cityBox().put(cities);
	}

	public City getCity(long id) {
		return cityBox().get(id);
	}

	public void saveCity(City city) {
		cityBox().put(city);
	}

	/**
	 * Only visible cities whose center lies within their own radius of location qualify. Among
	 * them the smallest distance wins, and on an exact tie the smaller radius wins. Example: two
	 * cities both 3 km away, with radii 10 km and 5 km, give the 5 km one. Returns null when no
	 * city qualifies.
	 */
	public City findNearestCity(LatLng location) {
		City nearest = null;
		double distance = Double.MAX_VALUE;

		List<City> allCities = cityBox().query()
				.notEqual(City_.display, 0L)
				.or()
				.isNull(City_.display)
				.build()
				.find();

		for (City city : allCities) {
			double cityDistance = SphericalUtil.computeDistanceBetween(location, city.getCenter());
			if (cityDistance < city.getRadius() && (cityDistance < distance || cityDistance == distance && nearest.getRadius() > city.getRadius())) {
				nearest = city;
				distance = cityDistance;
			}
		}
		return nearest;
	}

	public void saveRoutes(@NonNull List<Route> routes) {
		routeBox().put(routes);
	}

	public void saveStops(@NonNull List<Stop> stops) {
		stopBox().put(stops);
	}

	/**
	 * Same filters and ordering as findRoutes, but keeps only routes whose disabled flag is false.
	 */
	public List<Route> getFilteredRoutes(@Nullable List<Long> activeCategories, @Nullable Set<String> orderFilter) {
		QueryBuilder<Route> builder = routeBox().query()
				.order(RouteEntityInfo.typeProperty)
				.order(RouteEntityInfo.nameNumericProperty)
				.order(RouteEntityInfo.nameProperty);

		if (activeCategories != null)
			builder.in(RouteEntityInfo.idProperty, toLongArray(activeCategories));

		if (orderFilter != null && !orderFilter.isEmpty())
			builder.in(RouteEntityInfo.typeProperty, toIntArray(orderFilter));
			
		return builder.equal(RouteEntityInfo.disabledProperty, false)
				.build()
				.find();
	}

	/**
	 * Highest order first, then by name. Each favourite's routes are loaded and ordered by its own
	 * routeIds list, with one query per favourite.
	 */
	public List<FavRoute> getFavRoutes() {
		List<FavRoute> routes = favRouteBox().query()
				.orderDesc(FavRoute_.order)
				.order(FavRoute_.name)
				.build()
				.find();

		for (FavRoute route : routes) {
			route.setRoutesList(getSortedRoutes(route.getRouteIds(), null, true));
		}
		return routes;
	}

	/**
	 * Matches on the stop id, not the favourite's own id; returns the first match or null.
	 */
	public FavStop getFavStop(long id) {
		return favStopBox().query()
				.equal(FavStop_.stopId, id)
				.build()
				.findFirst();
	}

	public List<FavStop> getFavStops() {
		return favStopBox().query()
				.orderDesc(FavStop_.order)
				.order(FavStop_.name)
				.build()
				.find();
	}

	/**
	 * ids are stop ids; favourites whose stop is not listed are left out.
	 */
	public List<FavStop> getFavStopsByIds(List<Long> ids) {
		return favStopBox().query()
				.in(FavStop_.stopId, toLongArray(ids))
				.build()
				.find();
	}
	
}
