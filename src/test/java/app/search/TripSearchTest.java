/*
 * Drives the trip search page (page 3) of MainActivity under Robolectric against a StubServer
 * loaded with city 1. Trip ends are set by picking from the address dropdown or by tapping the
 * search map. The tests then check the journeys found, the route filter dialog, the daily limit on
 * online searches and the history suggestions. Each test fills and clears Places so that fetching
 * a picked place can succeed or fail. Searches answer from background threads, so waitUntil
 * alternates idling the main looper with real sleeps until a condition holds. openResults and
 * clickRow force a measure and layout so list rows exist as children to read or click.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import ads.AppPreferences;

import server.StubServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.ObjectBoxTestRunner;
import ua.in.citybus.R;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.City;
import ua.in.citybus.views.CustomSeekBar;
import ua.in.citybus.TestCity;

/**
 * Page 3 on the stand-in server's Testograd: River Port (routes 3 and 14) to Hospital (routes 2
 * and 14) gives the direct 14 and the change from 3 to 2.
 */
@RunWith(ObjectBoxTestRunner.class)
public class TripSearchTest {
	/**
	 * Coordinates tapped on the search map as trip ends; a tap at HOSPITAL names the destination
	 * Hospital.
	 */
	private static final LatLng RIVER_PORT = new LatLng(48.502, 30.183);
	private static final LatLng HOSPITAL = new LatLng(48.511, 30.195);
	// 400 m west of River Port, farther than the default 250 m walk from every stop
	private static final LatLng WEST_OF_PORT = new LatLng(48.502, 30.1776);

	private StubServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = TestCity.startServer();
		ShowcaseTutorial.setAllStatuses(false);
		TestCity.download(1);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showPage(3);
		// Runs the queued main looper tasks so the page is showing before the tests look up its
		// views.
		idle();
	}

	@After
	public void tearDown() {
		// Removes the places a test added so the next test starts without them.
		Places.clearPlaces();
		TestCity.stopServer(server);
	}

	@Test
	public void placeAndMapPointsGiveDirectThenChangeJourneys() {
		// A place near River Port that the online search row can find for the text Port.
		Places.addPlace(Place.builder().setId("old-port").setName("Old Port Gate").setAddress("1 Quay Street")
				.setLatLng(new LatLng(48.5021, 30.1832)).build());
		AutoCompleteTextView origin = activity.findViewById(R.id.origin_input);
		origin.requestFocus();
		origin.setText("Port");
		// the row that searches addresses online (it keeps the typed text), then the place it finds
		pick(origin, "Port");
		pick(origin, "Old Port Gate");
		// A ViewModelProvider on the page returns the page's existing view model, so points holds
		// the positions that the picks stored.
		PlaceSearchViewModel points = new ViewModelProvider(page()).get(PlaceSearchViewModel.class);
		// The place's position is fetched after the pick, so the test waits for it before tapping
		// the destination.
		waitUntil(() -> points.originPosition.getValue() != null);
		assertEquals("Old Port Gate", origin.getText().toString());
		tapMap(HOSPITAL);

		RecyclerView results = openResults();
		assertEquals(2, results.getAdapter().getItemCount());
		// direct 14 (12) before the change 3 + 2 (8 + 6): the lower fare comes first
		assertEquals("14", text(results.getChildAt(0), R.id.route_name));
		assertEquals("3", text(results.getChildAt(1), R.id.route_name_first));
		assertEquals("2", text(results.getChildAt(1), R.id.route_name_second));
		assertEquals("Old Port Gate", ((TextView) activity.findViewById(R.id.address_from)).getText().toString());
		assertEquals("Hospital", ((TextView) activity.findViewById(R.id.address_to)).getText().toString());
	}

	@Test
	public void placeThatCannotBeFetchedShowsTheSearchErrorAndTheNextPickWorks() {
		// This place has no address, and its position is exactly RIVER_PORT.
		Place place = Place.builder().setId("old-port").setName("Old Port Gate").setLatLng(RIVER_PORT).build();
		Places.addPlace(place);
		AutoCompleteTextView origin = activity.findViewById(R.id.origin_input);
		origin.setText("Port");
		pick(origin, "Port");
		// The place row is waited for while the place still exists. Clearing Places then makes the
		// fetch that follows the pick fail.
		rowShown(origin, "Old Port Gate");
		Places.clearPlaces();
		pick(origin, "Old Port Gate");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.search_error), ShadowToast.getTextOfLatestToast());
		PlaceSearchViewModel points = new ViewModelProvider(page()).get(PlaceSearchViewModel.class);
		// The failed fetch leaves no origin position.
		assertNull(points.originPosition.getValue());

		// the place can be fetched again, and the field still takes a pick
		Places.addPlace(place);
		origin.setText("Port");
		pick(origin, "Old Port Gate");
		// The fetched position equals the place's own coordinates, RIVER_PORT.
		waitUntil(() -> RIVER_PORT.equals(points.originPosition.getValue()));
	}

	@Test
	public void filterOpenedWithoutTheSearchPageClosesOnOk() {
		// The dialog is shown straight on the activity's fragment manager, with arguments that
		// BaseFragment.createArgs builds from the filter button's view.
		RouteFilterDialog filter = new RouteFilterDialog();
		filter.setArguments(dialogs.BaseFragment.createArgs(activity.findViewById(R.id.route_filter_button)));
		filter.show(activity.getSupportFragmentManager(), "search_config_dialog");
		idle();
		// button1 is the dialog's positive button, OK.
		filter.getView().findViewById(android.R.id.button1).performClick();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("search_config_dialog"));
	}

	@Test
	public void noOnlineSearchOnceTheDailyQuotaIsUsed() {
		// Fifty timestamps of now fill the day's allowance of online searches.
		AppPreferences.setSearchTimestamps(Collections.nCopies(50, System.currentTimeMillis()));
		// a new start of the home screen reads the searches of the day
		activity.finish();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showPage(3);
		idle();
		AutoCompleteTextView origin = activity.findViewById(R.id.origin_input);
		origin.setText("Port");
		// the stop alone: no row that searches addresses online
		assertEquals("River Port", suggestions(origin, 1).getItem(0).toString());
	}

	@Test
	public void journeyOpensOnTheRouteMap() {
		tapMap(RIVER_PORT);
		tapMap(HOSPITAL);
		RecyclerView results = openResults();
		// The first journey, the direct 14, opens RoutesMapDialog.
		results.getChildAt(0).performClick();
		idle();

		RoutesMapDialog dialog = (RoutesMapDialog) activity.getSupportFragmentManager().findFragmentByTag("routes_map_dialog");
		assertNotNull(dialog);
		assertTrue(dialog.getDialog().isShowing());
		GoogleMap map = mapOf(dialog);
		LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
		// The visible region of the dialog's map must contain both trip ends.
		assertTrue(shown.contains(RIVER_PORT) && shown.contains(HOSPITAL));
		dialog.getView().findViewById(android.R.id.button1).performClick();
		idle();
		// After OK, the dialog is either gone or no longer showing.
		assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
	}

	@Test
	public void vehicleTypeFilterChangesTheJourneys() {
		tapMap(RIVER_PORT);
		tapMap(HOSPITAL);
		assertEquals(2, openResults().getAdapter().getItemCount());
		// The results are cleared before the filter is opened.
		activity.findViewById(R.id.clear_button).performClick();
		idle();

		RouteFilterDialog filter = openFilter();
		ListView types = filter.getView().findViewById(R.id.vehicle_type_list);
		// the city runs buses, trolleybuses and minibuses, all searched: untick the minibuses (route 14)
		clickRow(types, 2);
		for (int row = 0; row < 3; row++)
			assertEquals(row < 2, ((CheckedTextView) types.getChildAt(row).findViewById(android.R.id.text1)).isChecked());
		filter.getView().findViewById(android.R.id.button1).performClick();
		idle();

		RecyclerView results = openResults();
		// Without minibuses, only the change from 3 to 2 remains.
		assertEquals(1, results.getAdapter().getItemCount());
		assertEquals("3", text(results.getChildAt(0), R.id.route_name_first));
	}

	@Test
	public void noStopWithinTheWalkShowsTheEmptyStateUntilTheWalkGrows() {
		// From 400 m west of River Port, no stop lies within the default 250 m walk, so the search
		// finds nothing.
		tapMap(WEST_OF_PORT);
		tapMap(HOSPITAL);
		openResults();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_routes).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.results_list).getVisibility());
		activity.findViewById(R.id.clear_button).performClick();
		idle();

		RouteFilterDialog filter = openFilter();
		((CustomSeekBar) filter.getView().findViewById(R.id.seek_bar_walk)).setValue(500);
		filter.getView().findViewById(android.R.id.button1).performClick();
		idle();

		assertEquals(2, openResults().getAdapter().getItemCount());
	}

	@Test
	public void historyOffersAnEarlierPlace() {
		tapMap(RIVER_PORT);
		tapMap(HOSPITAL);
		openResults();
		activity.findViewById(R.id.clear_button).performClick();
		idle();

		AutoCompleteTextView origin = activity.findViewById(R.id.origin_input);
		origin.requestFocus();
		origin.setText("Hosp");
		// the earlier destination, the stop itself and the online search row
		ListAdapter suggestions = suggestions(origin, 3);
		View first = suggestions.getView(0, null, null);
		assertEquals("Hospital", text(first, R.id.title_text));
		assertEquals(activity.getString(R.string.search_history_label), text(first, R.id.subtitle_text));
	}

	/**
	 * Taps the dropdown row that reads as title.
	 */
	private void pick(AutoCompleteTextView field, String title) {
		// rowShown waits until the dropdown lists the title. The click goes to the latest
		// ListPopupWindow, which is this field's dropdown.
		int row = rowShown(field, title);
		clickRow(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), row);
		idle();
	}

	private static int rowShown(AutoCompleteTextView field, String title) {
		int[] row = {-1};
		// The assignment inside the condition records the row index as soon as it is found, so no
		// second lookup is needed.
		waitUntil(() -> field.isPopupShowing() && (row[0] = rowOf(field.getAdapter(), title)) >= 0);
		return row[0];
	}

	private static int rowOf(ListAdapter adapter, String title) {
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Items match by toString, and the first match wins.
			if (adapter.getItem(i).toString().equals(title)) return i;
		}
		return -1;
	}

	private ListAdapter suggestions(AutoCompleteTextView field, int count) {
		// Waits for exactly count suggestions with the popup showing. An extra or a missing row
		// makes the wait run out and the test fail.
		waitUntil(() -> field.getAdapter() != null && field.getAdapter().getCount() == count && field.isPopupShowing());
		return field.getAdapter();
	}

	private void tapMap(LatLng point) {
		SearchFragment page = page();
		GoogleMap map = mapOf(page);
		// Centring the camera on the point at zoom 14 makes the point project inside the map view,
		// so the tap lands on it.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
		idle();
		Point p = map.getProjection().toScreenLocation(point);
		View view = page.getChildFragmentManager().findFragmentByTag("search_map_fragment").getView();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same pixel, 50 ms apart, read as a tap on the map.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
	}

	private SearchFragment page() {
		return (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search_fragment");
	}

	private RecyclerView openResults() {
		activity.findViewById(R.id.open_routes_button).performClick();
		// The results are ready once the list exists and the loader is gone.
		waitUntil(() -> activity.findViewById(R.id.results_list) != null
				&& activity.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		RecyclerView results = activity.findViewById(R.id.results_list);
		// The list is measured and laid out at 1080 by 1920 px so its rows exist as children for
		// getChildAt.
		results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		results.layout(0, 0, 1080, 1920);
		return results;
	}

	private RouteFilterDialog openFilter() {
		activity.findViewById(R.id.route_filter_button).performClick();
		idle();
		return (RouteFilterDialog) activity.getSupportFragmentManager().findFragmentByTag("search_config_dialog");
	}

	private static void clickRow(ListView list, int position) {
		// With an AT_MOST height, the list sizes to its rows, and the layout uses that height, so
		// the clicked row is a child before performItemClick.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, list.getMeasuredHeight());
		// The position is passed as both the position and the item id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private GoogleMap mapOf(Fragment fragment) {
		GoogleMap[] map = new GoogleMap[1];
		for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
			// Each map fragment reports its map through getMapAsync, and a later callback
			// overwrites an earlier one. The result is null if no callback has run by the end of
			// the idle.
			if (child instanceof SupportMapFragment) ((SupportMapFragment) child).getMapAsync(m -> map[0] = m);
		}
		idle();
		return map[0];
	}

	private static String text(View row, int id) {
		// Throws if the row has no view with this id.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs every task due on the paused main looper without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The search runs on Rx threads and answers on the main looper, which the test turns.
	 */
	private static void waitUntil(BooleanSupplier condition) {
		// Fails with "timed out" after 10 seconds.
		assertTrue("timed out", waitUntil(condition, 10000));
	}

	private static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle();
			// The condition is checked after each idle, so one that already holds returns at once.
			// After timeoutMs of wall time this returns false and leaves the failure to the
			// caller.
			if (condition.getAsBoolean()) return true;
			try {
				// The real sleep lets the background search threads post their answers for the
				// next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}
}
