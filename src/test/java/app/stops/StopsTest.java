/*
 * Drives the stops page of MainActivity under Robolectric against one StubServer shared by the
 * whole class, with city 1 downloaded before each test. openStopsPage builds the activity, shows
 * page 5 and keeps the StopsFragment in the fields that every helper reads, so helpers only work
 * after it ran. Tests act through click, tapStop, search and pickFirst, each of which runs the
 * main looper for a short slice afterwards. waitFor keeps polling a condition while the looper
 * runs, which lets server replies and the app's timers land. Assertions then read the page's
 * views, the city repository or the arrivals fragment's adapter.
 */
package app.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.chip.Chip;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ads.UiUtils;
import server.StubServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.ObjectBoxTestRunner;
import ua.in.citybus.R;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.City;
import ua.in.citybus.model.Stop;
import ua.in.citybus.TestCity;

/**
 * Page 5 with city 1 downloaded from the stand-in server: its stops on the map, the stop search,
 * a stop's sheet and its arrivals.
 */
@RunWith(ObjectBoxTestRunner.class)
public class StopsTest {
	/**
	 * Started once before the first test and stopped after the last, so every test of the class
	 * talks to the same server.
	 */
	private static StubServer server;
	private MainActivity activity;
	private StopsFragment page;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestCity.startServer();
	}

	@AfterClass
	public static void stopServer() {
		TestCity.stopServer(server);
	}

	@Before
	public void openStopsPage() {
		// Done before the activity is built, so its setup already sees every tutorial status set
		// to false.
		ShowcaseTutorial.setAllStatuses(false);
		// Stores city 1 before the activity exists, so the page starts with that city's stops in
		// the repository.
		TestCity.download(1);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showPage(5);
		// Runs the queued work so the page's fragment is added before it is looked up by tag.
		idle();
		page = (StopsFragment) activity.getSupportFragmentManager().findFragmentByTag("stops_fragment");
	}

	@Test
	public void mapShowsTheStopsAndATapOpensOne() {
		// Zooms in three steps before the tap; the cluster test relies on the opposite, where two
		// zoom-outs from the start merge the city's stops.
		for (int i = 0; i < 3; i++) {
			click(R.id.zoom_in_button);
		}
		tapStop(CityBusApplication.getCityRepository().getStop(1001));

		assertEquals("Central Square", text(R.id.stop_name));
		// routes 1 and 3 (type 1), then 2 (type 2), each type under its header
		RecyclerView routes = page.requireView().findViewById(R.id.route_list);
		// Five items: a header, routes 1 and 3, a second header, then route 2; positions 0 and 3
		// are the two headers, which share view type 1.
		assertEquals(5, routes.getAdapter().getItemCount());
		assertEquals(1, routes.getAdapter().getItemViewType(0));
		assertEquals(1, routes.getAdapter().getItemViewType(3));
		// Back hides the sheet first, then goes to the activity.
		assertTrue(page.handleBack());
		// Lets the sheet finish hiding before Back is asked a second time.
		idle();
		assertFalse(page.handleBack());
	}

	@Test
	public void searchFindsAStopByName() {
		// Four letters are enough to open the popup; the adapter's first item converts to the
		// stop's name.
		AutoCompleteTextView search = search("Hosp");
		assertEquals("Hospital", search.getAdapter().getItem(0).toString());

		// pickFirst clicks row 0 of the popup; the stop opens in the sheet and its name is written
		// back into the search field.
		pickFirst();
		assertEquals("Hospital", text(R.id.stop_name));
		assertEquals("Hospital", search.getText().toString());
	}

	@Test
	public void suggestionsNarrowedByTypingShowTheStopsTheyPick() {
		AutoCompleteTextView search = search("Cent");
		// Kept in a variable so the same adapter object can be checked again after more text is
		// typed.
		ListAdapter suggestions = search.getAdapter();
		assertEquals(2, suggestions.getCount());
		// typing on narrows the list shown to Central Square before the next search runs
		search.append("ral S");
		// Polled rather than read at once, since the narrowed count only shows after the looper
		// has run.
		waitFor(() -> suggestions.getCount() == 1);
		ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Passing the popup's own ListView as parent inflates the row as the popup would show it.
		View row = suggestions.getView(0, null, list);
		assertEquals("Central Square", ((TextView) row.findViewById(R.id.stop_name)).getText().toString());
	}

	@Test
	public void starSavesTheStopAsFavourite() {
		selectStop("University");
		click(R.id.favorite_button);

		// getFavStop finds the saved favourite by stop id; the second click below must make it
		// return null again.
		assertNotNull(CityBusApplication.getCityRepository().getFavStop(1004));
		ImageView star = page.requireView().findViewById(R.id.favorite_button);
		// The shadow records which drawable resource the star was built from, which shows the
		// filled star is now set.
		assertEquals(R.drawable.ic_stop_star, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.stop_saved), ShadowToast.getTextOfLatestToast());

		// The same button toggles, so a second click removes the favourite.
		click(R.id.favorite_button);
		assertEquals(null, CityBusApplication.getCityRepository().getFavStop(1004));
	}

	@Test
	public void arrivalsShowVehiclesOnTheirWayAndFollowThePollsAndChips() {
		selectStop("Hospital");
		click(R.id.stop_details_button);
		// The details button opens the arrivals fragment, which is found by its tag.
		StopArrivalsFragment arrivals = (StopArrivalsFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("stops_smart_fragment");
		assertEquals("Hospital", ((TextView) arrivals.requireView().findViewById(R.id.title)).getText().toString());
		RecyclerView list = arrivals.requireView().findViewById(R.id.recycler_view);
		ArrivalsListAdapter adapter = (ArrivalsListAdapter) list.getAdapter();
		// The list starts empty and is filled only after the first poll of the server replies.
		waitFor(() -> !adapter.getItems().isEmpty());

		// Snapshot of vehicle id to minutes from the first poll, used below to tell when a later
		// poll has changed them.
		Map<Long, Integer> first = minutes(adapter.getItems());
		// 5104 (route 103) and 5106 (route 105) serve the stop; 5105 stopped reporting 15 minutes ago
		assertTrue(first.keySet().stream().allMatch(id -> id == 5104 || id == 5106));
		TextView minutes = list.getChildAt(0).findViewById(R.id.arrival_minutes);
		// The shown number is the adapter's value divided by 60 with integer division, so 420
		// displays as 7.
		assertEquals(activity.getString(R.string.arrival_minutes, adapter.getItem(0).getMinutes() / 60),
				minutes.getText().toString());

		// the next poll brings new positions
		waitFor(() -> !minutes(adapter.getItems()).equals(first));

		// The chip is found by a resource name built from route 105's type, so type 2 gives
		// filter_vehicle_type_2.
		int type = CityBusApplication.getInstance().getRouteRepository().getRoute(105L).getType();
		Chip chip = arrivals.requireView().findViewById(UiUtils.getIdentifier(activity, "filter_vehicle_type_" + type, "id"));
		// Every type's chip starts checked, so route 105 is shown at first.
		assertTrue(chip.isChecked());
		chip.performClick();
		// Unchecking the chip drops route 105's arrivals once the list has refreshed.
		waitFor(() -> adapter.getItems().stream().noneMatch(a -> a.getVehicle().getRoute().getId() == 105));
		chip.performClick();
		// A freshly built view model, not the fragment's, still sees the type's bit (type 2 gives
		// 1 << 1 = 2), so the flags are kept outside any one instance.
		assertTrue(new StopArrivalsViewModel().hasFlag(1 << (type - 1)));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void theChosenStopAndATappedClusterShowAboveTheSheet() {
		View sheet = page.requireView().findViewById(R.id.bottom_sheet);
		GoogleMap map = tapStop(CityBusApplication.getCityRepository().getStop(1004));
		// One second of looper time lets the camera move and the sheet settle before positions are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the first stop chosen: its sheet shows all its routes, the stop is centred above it
		assertTrue(sheet.getBottom() <= page.requireView().getHeight());
		Point stop = map.getProjection().toScreenLocation(CityBusApplication.getCityRepository().getStop(1004).getLatLng());
		// The stop must sit halfway down the map area above the sheet: with the sheet's top at 800
		// px, y must be 400 px within 32 px.
		assertEquals(sheet.getTop() / 2f, stop.y, 16 * activity.getResources().getDisplayMetrics().density);

		// zoomed out, the city's stops are one cluster: a tap on it shows them all above the sheet
		click(R.id.zoom_out_button);
		click(R.id.zoom_out_button);
		map = tapStop(CityBusApplication.getCityRepository().getStop(1001));
		// Ids 1001 to 1011 cover the city's stops; ids with no stop are skipped.
		for (long id = 1001; id <= 1011; id++) {
			Stop each = CityBusApplication.getCityRepository().getStop(id);
			if (each == null) continue;
			Point point = map.getProjection().toScreenLocation(each.getLatLng());
			// The stop's name is the failure message, so a stop hidden under the sheet is named.
			assertTrue(each.getName(), point.y > 0 && point.y < sheet.getTop());
		}
	}

	/** Types the text in the stop search and waits for the suggestions. */
	private AutoCompleteTextView search(String text) {
		AutoCompleteTextView search = page.requireView().findViewById(R.id.search_text);
		// The search button is clicked before any text is set in the field.
		click(R.id.search_button);
		search.setText(text);
		// Returns only once the adapter exists and its popup is showing, so callers can read the
		// suggestions at once.
		waitFor(() -> search.getAdapter() != null && search.isPopupShowing());
		return search;
	}

	private void selectStop(String name) {
		// Searches by the first four letters; the first suggestion must be the named stop itself,
		// which the assertion below checks.
		search(name.substring(0, 4));
		pickFirst();
		assertEquals(name, text(R.id.stop_name));
	}

	private static void pickFirst() {
		// Takes the popup last shown by any ListPopupWindow, so the search popup must be the most
		// recent one.
		ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		idle();
	}

	private GoogleMap tapStop(Stop stop) {
		SupportMapFragment mapFragment = (SupportMapFragment) page.getChildFragmentManager()
				.findFragmentByTag("stops_map_fragment");
		// A one-element array lets the callback store the map; getMapAsync delivers it while the
		// looper runs, so it is read only after idle.
		GoogleMap[] map = new GoogleMap[1];
		mapFragment.getMapAsync(m -> map[0] = m);
		idle();
		// Converts the stop's position to pixels in the map view, then sends a down and an up at
		// that point 50 ms apart as one tap.
		Point p = map[0].getProjection().toScreenLocation(stop.getLatLng());
		long t = SystemClock.uptimeMillis();
		mapFragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapFragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
		return map[0];
	}

	private static Map<Long, Integer> minutes(List<Arrival> arrivals) {
		// Keyed by vehicle id, so a vehicle listed twice keeps only its last value.
		Map<Long, Integer> minutes = new HashMap<>();
		for (Arrival arrival : arrivals) {
			minutes.put(arrival.getVehicle().getId(), arrival.getMinutes());
		}
		return minutes;
	}

	private void click(int id) {
		page.requireView().findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) page.requireView().findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Moves the looper clock by 20 ms and runs only what falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper while the app's requests and timers run, for up to about 30 s. */
	private static void waitFor(BooleanSupplier condition) {
		// Checks the condition before each round; every round runs 20 ms of looper time and sleeps
		// 50 ms, and the 600th round fails the test.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 600);
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt fails the test here rather than letting the loop continue without
				// its pause.
				throw new AssertionError(e);
			}
		}
	}
}
