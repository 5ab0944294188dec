package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ads.AppPreferences;
import io.objectbox.BoxStore;
import ua.in.citybus.model.BoxStoreFactory;
import ua.in.citybus.model.City;
import ua.in.citybus.model.Route;

@RunWith(ObjectBoxTestRunner.class)
public class StartTest {

	/**
	 * A returning user: city 2 was chosen before, its store holds route 201, and the saved
	 * selection also names a route that is gone.
	 */
	public static class ReturningUserApplication extends CityBusApplication {
		@Override
		public void onCreate() {
			AppPreferences.initialize(PreferenceManager.getDefaultSharedPreferences(this));
			AppPreferences.setCityId(2);
			AppPreferences.setSelectedRouteIds(Arrays.asList(201L, 999L));
			Route route = CityBusApplication.getDataStore().fromJson(
					"{\"id\":201,\"type\":0,\"name\":\"2\",\"points\":\"\",\"stopsForward\":\"[]\",\"stopsBackward\":\"[]\"}", Route.class);
			BoxStore store = BoxStoreFactory.builder().androidContext(this).name("city_2").build();
			store.boxFor(Route.class).put(route);
			store.close();
			super.onCreate();
		}
	}

	@Test
	public void freshStartLoadsTheBundledCities() {
		List<City> cities = CityBusApplication.getCityRepository().getCitiesSorted();

		assertEquals(2, cities.size());
		// A first start stands on city 1, which has no data yet, so no route stays selected.
		assertEquals(1, CityBusApplication.getCurrentCity().getId());
		assertTrue(CityBusApplication.getInstance().getSelectedRoutes().isEmpty());
	}

	@Test
	@Config(application = ReturningUserApplication.class)
	public void savedCityOpensItsStoreAndDropsUnknownRoutes() {
		assertEquals(2, CityBusApplication.getCurrentCity().getId());
		assertTrue(CityBusApplication.getCityRepository().isStoreOpen(2));
		assertEquals(Collections.singletonList(201L), CityBusApplication.getInstance().getSelectedRoutes());
		assertEquals(Collections.singletonList(201L), AppPreferences.getSelectedRouteIds());
	}
}
