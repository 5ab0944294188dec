package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

import ads.AppPreferences;
import ua.in.citybus.model.City;

@RunWith(ObjectBoxTestRunner.class)
public class StartTest {

	/**
	 * A returning user: city 2 was chosen before, and the saved selection names a route that its
	 * data does not have.
	 */
	public static class ReturningUserApplication extends CityBusApplication {
		@Override
		public void onCreate() {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putLong("city_id", 2)
					.putString("city_2_routes_ids_selected", "999")
					.commit();
			super.onCreate();
		}
	}

	@Test
	public void freshStartLoadsTheBundledCities() {
		List<City> cities = CityBusApplication.getCityRepository().getCitiesSorted();

		assertEquals(2, cities.size());
		// A new user has no city yet: the home screen sends them to the city chooser.
		assertFalse(AppPreferences.hasCitySelected());
	}

	@Test
	@Config(application = ReturningUserApplication.class)
	public void savedCityOpensItsStoreAndDropsUnknownRoutes() {
		assertEquals(2, CityBusApplication.getCurrentCity().getId());
		assertTrue(CityBusApplication.getCityRepository().isStoreOpen(2));
		assertTrue(CityBusApplication.getInstance().getSelectedRoutes().isEmpty());
		assertTrue(AppPreferences.getSelectedRouteIds().isEmpty());
	}
}
