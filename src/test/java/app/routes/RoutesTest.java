/*
 * Drives the routes page (page 2) of MainActivity under Robolectric against a StubServer loaded
 * with city 1. It checks the vehicle-type tabs, the live vehicle counts, route selection, the
 * route details dialog and the map inside it. Each test starts from openRoutesPage, which starts
 * the server, downloads the city, builds the activity and waits until route 1's row is bound.
 * closeApp dismisses any open details dialog before it takes the activity down and stops the
 * server. The helpers find rows by route name on any page of the pager and click views, then run
 * the main looper for a fixed time; waitFor also sleeps the real thread so background work can
 * progress.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.routes.ui.SyncErrorDialogFragment;
import app.stops.StopArrivalsFragment;
import events.RoutesSelectedEvent;
import server.StubServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.ObjectBoxTestRunner;
import ua.in.citybus.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.TestCity;

/**
 * Page 2 of the home screen with city 1's data downloaded from the stand-in server: its routes are
 * 1 and 3 (buses), 2 (trolleybus) and 14 (minibus). Route 1 has two vehicles running, route 3 one,
 * and route 2 one of its two: the other stopped reporting 15 minutes ago.
 */
@RunWith(ObjectBoxTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class RoutesTest {
	private StubServer server;
	/**
	 * Kept so closeApp can take the activity through pause, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void openRoutesPage() throws Exception {
		server = TestCity.startServer();
		// The city is downloaded before the activity is built, so the page opened afterwards lists
		// this city's routes.
		TestCity.download(1);

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.showPage(2);
		// Rows appear asynchronously, so the setup polls until route 1's row exists instead of
		// idling a fixed time; waitFor throws "timed out" after 20 seconds.
		waitFor(() -> row("1") != null);
	}

	@After
	public void closeApp() {
		// Route details open as a DialogFragment tagged managed_dialog; it is dismissed first, and
		// the 50 ms idle lets the dismissal run before the activity is destroyed.
		DialogFragment dialog = (DialogFragment) fragments().findFragmentByTag("managed_dialog");
		if (dialog != null) dialog.dismiss();
		idle(Duration.ofMillis(50));
		controller.pause().stop().destroy();
		TestCity.stopServer(server);
	}

	@Test
	public void routesPageHasATabPerVehicleTypeWithRoutesAndLiveCounts() {
		TabLayout tabs = activity.findViewById(R.id.tabs);
		List<String> titles = new ArrayList<>();
		// String.valueOf turns a tab without text into "null", so the list comparison fails
		// instead of throwing.
		for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
		assertEquals(Arrays.asList("Bus", "Trolleybus", "Minibus"), titles);

		// Counts arrive from a live request after the rows are bound, so the test waits for route
		// 1 to show two; once it does, the other counts are read directly.
		waitFor(() -> "2".equals(text(row("1"), R.id.route_count)));
		assertEquals("1", text(row("3"), R.id.route_count));
		// past the 5 minutes threshold sent with the request, a vehicle no longer counts
		assertEquals("1", text(row("2"), R.id.route_count));
		assertEquals("Railway Station - University - Bus Depot", text(row("1"), R.id.route_description));
	}

	@Test
	public void selectedRoutesReachTheApplicationAndTheLiveMap() {
		// A click on the row toggles it like a click on its checkbox: route 1 on, route 3 on
		// through its checkbox, then route 1 off, leaving only route 3 ticked.
		click(row("1"));
		click(row("3").findViewById(R.id.checkbox));
		click(row("1"));
		assertFalse(((CheckBox) row("1").findViewById(R.id.checkbox)).isChecked());
		assertTrue(((CheckBox) row("3").findViewById(R.id.checkbox)).isChecked());

		click(activity.findViewById(R.id.done_button));

		// Route 3's id is 102, so done stores exactly that id in the application and in the sticky
		// RoutesSelectedEvent, then removes the routes fragment.
		assertEquals(Arrays.asList(102L), CityBusApplication.getInstance().getSelectedRoutes());
		assertEquals(Arrays.asList(102L), EventBus.getDefault().getStickyEvent(RoutesSelectedEvent.class).getRouteIds());
		assertNull(fragments().findFragmentByTag("routes_fragment"));
	}

	@Test
	public void routeDetailsListTheStopsByDirectionAndAStopOpensItsArrivals() {
		// Index 1 is the Stops tab of the details pager.
		ViewPager pages = openDetails("1", 1);
		// the tabs after the route's own show their words
		TabLayout tabs = ((View) pages.getParent()).findViewById(R.id.route_tabs);
		assertEquals("Stops Map Info", tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
		// find skips views that are not shown, so it returns the list on the current page and not
		// one on a hidden page.
		RecyclerView stops = find(pages, RecyclerView.class);
		List<String> titles = new ArrayList<>();
		// Only bound children are read, so all fourteen rows count only because they fit the tall
		// screen set in @Config.
		for (int i = 0; i < stops.getChildCount(); i++) titles.add(text(stops.getChildAt(i), R.id.title));
		assertEquals(Arrays.asList("Forward direction", "Railway Station", "Central Square", "Central Market", "University",
				"North Estate", "Bus Depot", "Backward direction", "Bus Depot", "North Estate", "University", "Central Market",
				"Central Square", "Railway Station"), titles);

		// Child 2 is Central Square (stop 1001), the first stop after Railway Station in the
		// forward direction. Its arrivals open for route 1 (id 101), and the details dialog is
		// gone.
		click(stops.getChildAt(2));
		idle(Duration.ofMillis(200));

		Fragment arrivals = fragments().findFragmentByTag("stops_smart_fragment");
		assertTrue(arrivals instanceof StopArrivalsFragment);
		assertEquals(1001L, arrivals.requireArguments().getLong("stop_id"));
		assertEquals(101L, arrivals.requireArguments().getLong("route_id"));
		assertNull(fragments().findFragmentByTag("managed_dialog"));
	}

	@Test
	public void routeTabShowsAPriceWhoseFractionStartsWithZero() {
		// Tab 0 is the route's own tab. The expected text keeps the leading zero of the fraction
		// 05.
		ViewPager pages = openDetails("2", 0);
		assertEquals("6.05 \u20b4", text(pages, R.id.route_price));
	}

	@Test
	public void routeMapShowsTheRouteAndItsStopsAndLeavesItsPathAlone() {
		// The path size is read before the map page opens, so the end can check that switching
		// direction left the stored path's length unchanged.
		Route route = CityBusApplication.getInstance().getRouteRepository().getRoute(101L);
		int pathSize = route.getPath().size();
		// Tab 2 is the map page, which opens with the forward direction selected.
		ViewPager pages = openDetails("1", 2);
		View forward = pages.findViewById(R.id.forward_button);
		View backward = pages.findViewById(R.id.backward_button);
		assertTrue(forward.isSelected());

		// The map page is the child of the details dialog whose view holds map_container; its
		// SupportMapFragment is tagged routes_info_map.
		Fragment mapPage = ((SyncErrorDialogFragment) fragments().findFragmentByTag("managed_dialog"))
				.getChildFragmentManager().getFragments().stream()
				.filter(f -> f.getView() != null && f.getView().findViewById(R.id.map_container) != null)
				.findFirst().get();
		SupportMapFragment mapFragment = (SupportMapFragment) mapPage.getChildFragmentManager().findFragmentByTag("routes_info_map");
		// A one-element array carries the map out of the async callback; the 100 ms idle delivers
		// it.
		GoogleMap[] map = {null};
		mapFragment.getMapAsync(m -> map[0] = m);
		idle(Duration.ofMillis(100));

		// a tap on the stop Central Square's marker centres the map on it
		LatLng stop = CityBusApplication.getCityRepository().getStop(1001L).getLatLng();
		// The stop's screen pixel is the tap point; afterwards the camera target must match the
		// stop within 1e-6 degrees.
		Point p = map[0].getProjection().toScreenLocation(stop);
		tap(mapFragment.getView(), p.x, p.y);
		assertEquals(stop.latitude, map[0].getCameraPosition().target.latitude, 1e-6);
		assertEquals(stop.longitude, map[0].getCameraPosition().target.longitude, 1e-6);

		click(backward);
		assertTrue(backward.isSelected());
		assertFalse(forward.isSelected());
		assertEquals(pathSize, route.getPath().size());
	}

	@Test
	public void selectAllAndNoneWorkOnTheVisibleTabAndALongPressFillsTheCityDefaults() {
		TabLayout tabs = activity.findViewById(R.id.tabs);
		View toggle = activity.findViewById(R.id.select_toggle_button);
		// Tab 2 is Minibus, which holds route 14.
		tabs.getTabAt(2).select();
		idle(Duration.ofMillis(100));

		// The first click ticks every route of the visible tab and the second clears them. With
		// route 14 ticked, the long press is not handled. With nothing ticked, it is handled and
		// ticks routes 1 and 3.
		click(toggle);
		assertTrue(((CheckBox) row("14").findViewById(R.id.checkbox)).isChecked());
		assertFalse(toggle.performLongClick());
		click(toggle);
		assertFalse(((CheckBox) row("14").findViewById(R.id.checkbox)).isChecked());

		assertTrue(toggle.performLongClick());
		idle(Duration.ofMillis(100));
		assertTrue(((CheckBox) row("1").findViewById(R.id.checkbox)).isChecked());
		assertTrue(((CheckBox) row("3").findViewById(R.id.checkbox)).isChecked());
		// the Bus tab's badge counts its two selected routes
		assertEquals(2, tabs.getTabAt(0).getBadge().getNumber());
		assertTrue(tabs.getTabAt(0).getBadge().isVisible());
	}

	@Test
	public void aLongPressOnARouteSelectsItAloneAndLeaves() {
		// Route 3 is ticked first, yet a long press on route 2 saves route 2 (id 103) alone and
		// closes the page.
		click(row("3"));
		assertTrue(row("2").performLongClick());
		idle(Duration.ofMillis(100));

		assertEquals(Arrays.asList(103L), CityBusApplication.getInstance().getSelectedRoutes());
		assertNull(fragments().findFragmentByTag("routes_fragment"));
	}

	@Test
	public void doneWithNothingSelectedSavesNothingAndStays() {
		// With no route ticked, done only shows a toast: the fragment stays resumed and nothing is
		// saved.
		click(activity.findViewById(R.id.done_button));

		assertEquals("No routes selected", ShadowToast.getTextOfLatestToast());
		assertTrue(fragments().findFragmentByTag("routes_fragment").isResumed());
		assertTrue(CityBusApplication.getInstance().getSelectedRoutes().isEmpty());
	}

	/** Opens the details of the route of this name on the tab at this index. */
	private ViewPager openDetails(String routeName, int tab) {
		click(row(routeName).findViewById(R.id.route_details_button));
		// The details dialog uses the managed_dialog tag that closeApp dismisses.
		SyncErrorDialogFragment details = (SyncErrorDialogFragment) fragments().findFragmentByTag("managed_dialog");
		ViewPager pages = details.requireView().findViewById(R.id.route_pager);
		pages.setCurrentItem(tab);
		// The idle lets the chosen page bind before the caller searches its views.
		idle(Duration.ofMillis(100));
		return pages;
	}

	private FragmentManager fragments() {
		return activity.getSupportFragmentManager();
	}

	/** The row of the route of this name on any page of the routes pager, or null. */
	private View row(String routeName) {
		ViewGroup pager = activity.findViewById(R.id.view_pager);
		// Null before the pager exists, which lets waitFor in the setup keep polling instead of
		// throwing.
		if (pager == null) return null;
		for (int p = 0; p < pager.getChildCount(); p++) {
			RecyclerView list = pager.getChildAt(p).findViewById(R.id.recycler_view);
			// Pages without a recycler_view are skipped. Only bound rows are searched, so a route
			// whose row is not bound gives null.
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				if (routeName.equals(text(list.getChildAt(i), R.id.route_name))) return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Depth-first search that returns the first shown view of the type, children in order, or null
	 * when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String text(View view, int id) {
		TextView text = view.findViewById(id);
		// Null when the view has no child with this id, so row can compare names with equals on
		// the route name.
		return text == null ? null : text.getText().toString();
	}

	private static void click(View view) {
		// Each click idles the main looper for 50 ms so the work it posts has run before the next
		// assertion.
		view.performClick();
		idle(Duration.ofMillis(50));
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, form a tap. The 500 ms idle gives the
		// map time to move its camera.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(Duration.ofMillis(500));
	}

	private static void idle(Duration duration) {
		// Moves the paused main looper's clock forward by the duration and runs every task due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Lets the app's background threads and the main looper run until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		// The limit is 20 seconds of wall time, because background threads run in real time while
		// the looper moves only when idled.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle(Duration.ofMillis(20));
			try {
				// The real sleep gives the server and worker threads time to post their results
				// before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
