package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.StubServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.ObjectBoxTestRunner;
import ua.in.citybus.R;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteArrival;
import events.RoutesSelectedEvent;
import ads.AppPreferences;
import ua.in.citybus.TestCity;

/**
 * The live map against the stand-in server: city 1 (Testograd) with routes 101 and 102 selected.
 */
@RunWith(ObjectBoxTestRunner.class)
public class LiveMapTest {
	private StubServer server;
	private String url;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private TrackingFragment page;
	private GoogleMap map;
	private View mapView;

	@Before
	public void setUp() throws Exception {
		server = TestCity.startServer();
		url = "http://127.0.0.1:" + server.getPort() + "/";
		ShowcaseTutorial.getPrefs().edit().putInt("status_skip", -1).commit();
		TestCity.download(1);
		CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(Arrays.asList(101L, 102L)));
	}

	@After
	public void tearDown() {
		// the page and its poller leave the event bus, which outlives the test
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		TestCity.stopServer(server);
		EventBus.getDefault().removeAllStickyEvents();
	}

	private void openPage() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		page = (TrackingFragment) activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
		findMap();
	}

	/** The map of the page's current view. */
	private void findMap() {
		map = null;
		SupportMapFragment mapFragment = (SupportMapFragment) page.getChildFragmentManager()
				.findFragmentByTag("tracking_map_fragment");
		mapFragment.getMapAsync(m -> map = m);
		waitFor(() -> map != null, 5000);
		mapView = mapFragment.getView();
	}

	@Test
	public void vehiclesAppearWhereTheServerPutThemMoveAndOpenTheirSheet() throws Exception {
		// every poll asks for the whole route, so the vehicle's next report arrives wherever it is
		AppPreferences.getPreferences().edit().putBoolean("smart_view_enabled", false).commit();
		openPage();
		RouteArrival vehicle = reportedVehicle(5101);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(vehicle.getPosition(), 17));
		pause(1500);

		JsonObject report = serverReport(vehicle);
		tap(new LatLng(report.get("lat").getAsDouble(), report.get("lng").getAsDouble()));
		assertEquals("1042", text(R.id.title));
		assertEquals(vehicle, page.getTrackingViewModel().selectedVehicle.getValue());

		// The next report moves the marker some 85 px at this zoom: a tap on the new spot still
		// hits the vehicle, where a tap on empty map would close the sheet.
		long first = vehicle.getTimestamp();
		waitFor(() -> vehicle.getTimestamp() != first, 45000);
		JsonObject next = serverReport(vehicle);
		tap(new LatLng(next.get("lat").getAsDouble(), next.get("lng").getAsDouble()));
		assertEquals(vehicle, page.getTrackingViewModel().selectedVehicle.getValue());
		assertEquals("1042", text(R.id.title));
	}

	@Test
	public void vehiclesShowAgainAfterTheRoutesPage() {
		openPage();
		RouteArrival vehicle = reportedVehicle(5101);
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_routes, 0);
		pause(500);
		// the city's default routes, the ones selected, ticked again
		activity.findViewById(R.id.select_toggle_button).performLongClick();
		activity.findViewById(R.id.done_button).performClick();
		findMap();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(vehicle.getPosition(), 15));
		long first = vehicle.getTimestamp();
		waitFor(() -> vehicle.getTimestamp() != first, 45000);
		tap(vehicle.getPosition());
		assertEquals(vehicle, page.getTrackingViewModel().selectedVehicle.getValue());
	}

	@Test
	public void routePanelChangesTheSelection() {
		openPage();
		RecyclerView routes = page.getView().findViewById(R.id.routes_list);
		Route route = CityBusApplication.getInstance().getRouteRepository().getRoute(101L);
		assertEquals(2, routes.getAdapter().getItemCount());
		assertFalse(route.isSelected());

		routes.findViewHolderForAdapterPosition(0).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(route.isSelected());
		assertTrue(routes.findViewHolderForAdapterPosition(0).itemView.isSelected());

		routes.findViewHolderForAdapterPosition(0).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(route.isSelected());
	}

	@Test
	public void routeTheCityNoLongerHasLeavesThePanelWorking() {
		// one path at a time; the selection still holds a route the city's data has dropped
		AppPreferences.getPreferences().edit().putBoolean("multiple_paths_enabled", false).commit();
		EventBus.getDefault().postSticky(new RoutesSelectedEvent(new ArrayList<>(Arrays.asList(101L, 999L, 102L))));
		openPage();
		RecyclerView routes = page.getView().findViewById(R.id.routes_list);
		assertEquals(3, routes.getAdapter().getItemCount());
		// the unknown route's row shows no route
		assertEquals(View.INVISIBLE, routes.findViewHolderForAdapterPosition(1).itemView.getVisibility());
		// the first answer brings the vehicle counts
		reportedVehicle(5101);
		pause(500);

		// 102 at the end of the list, then 101 at its top: 102 is turned off again
		clickRoute(routes, 2);
		clickRoute(routes, 0);
		assertTrue(CityBusApplication.getInstance().getRouteRepository().getRoute(101L).isSelected());
		assertFalse(CityBusApplication.getInstance().getRouteRepository().getRoute(102L).isSelected());
	}

	@Test
	public void serverErrorShowsItsStatus() {
		System.setProperty("remoteconfig.api_url", url + "missing/");
		openPage();
		View banner = page.getView().findViewById(R.id.banner_container);
		waitFor(() -> banner.getVisibility() == View.VISIBLE, 10000);
		assertEquals(activity.getString(R.string.notice_error_title), text(R.id.banner_title));
	}

	@Test
	public void noVehiclesInViewShowsTheNotice() {
		openPage();
		reportedVehicle(5101);
		// from zoom 16 only the vehicles in view are asked for, and there are none out here
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.6, 30.4), 17));
		View banner = page.getView().findViewById(R.id.banner_container);
		waitFor(() -> banner.getVisibility() == View.VISIBLE, 10000);
		assertEquals(activity.getString(R.string.notice_no_vehicles_title), text(R.id.banner_title));
	}

	@Test
	public void stopTapOpensItsPanelAndBackClosesIt() {
		openPage();
		reportedVehicle(5101);
		// a stop that no vehicle of the selected routes passes, so no vehicle marker covers it
		LatLng hospital = new LatLng(48.511, 30.195);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(hospital, 17));
		pause(1500);
		tap(hospital);
		View panel = page.getView().findViewById(R.id.bottom_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Hospital", text(R.id.stop_title));

		assertTrue(page.handleBack());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(page.handleBack());
	}

	@Test
	public void routeFirstStopListsTheVehiclesComingBackToIt() {
		AppPreferences.getPreferences().edit().putBoolean("smart_view_enabled", false).commit();
		openPage();
		reportedVehicle(5101);
		reportedVehicle(5102);
		// route 1 starts and ends here; its two vehicles run half a loop apart, so one is on its way out
		LatLng station = new LatLng(48.493, 30.189);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(station, 19));
		pause(1500);
		tap(station);
		assertEquals("Railway Station", text(R.id.stop_title));
		assertEquals(2, ((RecyclerView) page.getView().findViewById(R.id.stop_arrivals)).getAdapter().getItemCount());
	}

	private static void clickRoute(RecyclerView routes, int position) {
		routes.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		routes.findViewHolderForAdapterPosition(position).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The vehicle as the app holds it once the server has reported it. */
	private RouteArrival reportedVehicle(long id) {
		DetailedViewModel vehicles = new ViewModelProvider(activity).get(DetailedViewModel.class);
		waitFor(() -> vehicles.routeMap.containsKey(id), 15000);
		return vehicles.routeMap.get(id);
	}

	/** The server's answer for the vehicle's report that the app holds. */
	private JsonObject serverReport(RouteArrival vehicle) throws Exception {
		for (int i = 0; i < 100; i++) {
			URL update = new URL(url + "update?v=3700&r[]=" + vehicle.getRoute().getId());
			try (InputStreamReader in = new InputStreamReader(update.openStream(), StandardCharsets.UTF_8)) {
				for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) {
					JsonObject report = e.getAsJsonObject();
					if (report.get("id").getAsLong() == vehicle.getId()
							&& report.get("timestamp").getAsLong() == vehicle.getTimestamp()) {
						return report;
					}
				}
			}
			pause(200);
		}
		throw new AssertionError("the app did not catch up with the server");
	}

	/** Taps the map there once markers have finished moving. */
	private void tap(LatLng position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Point p = map.getProjection().toScreenLocation(position);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, or fails after the time (ms) passed. */
	private static void waitFor(BooleanSupplier condition, long ms) {
		for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
			if (waited > ms) {
				fail("timed out");
			}
			pause(20);
		}
	}

	/** Runs the main looper for the time (ms) while the server and the app's threads work. */
	private static void pause(long ms) {
		for (long waited = 0; waited < ms; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
