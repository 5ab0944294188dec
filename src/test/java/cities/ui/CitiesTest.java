/*
 * Drives CitiesActivity under Robolectric against a StubServer started fresh for each test on a
 * free port, whose address reaches the app through remoteconfig system properties. start builds
 * the activity and waits until the city list has loaded; openCity opens one city's page; download
 * chains both, clicks download and waits for the select button. click does not run the looper, so
 * tests can see the state right after a click and then call idle or waitFor themselves. stopServer
 * clears the properties and the Rx scheduler hook, so nothing set by one test outlives it. Most
 * checks read the city page through assertVisible.
 */
package cities.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ads.AppPreferences;
import dialogs.AboutDialogFragment;
import dialogs.ClearCityDialog;
import server.StubServer;
import ua.in.citybus.CitiesActivity;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.ObjectBoxTestRunner;
import ua.in.citybus.R;

@RunWith(ObjectBoxTestRunner.class)
public class CitiesTest {
	/**
	 * The property names set in startServer; stopServer clears exactly these, so a new one must be
	 * listed here as well.
	 */
	private static final String[] KEYS = {"base_url", "api_url", "logo_url_format"};
	// the stand-in server's two data versions of Testograd (city 1)
	private static final long OLD = 1729800000L, LATEST = 1730400000L;

	private StubServer server;
	private CitiesActivity activity;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take a free port, read back with getPort for the URLs below.
		server = StubServer.start(0);
		String url = "http://127.0.0.1:" + server.getPort() + "/";
		System.setProperty("remoteconfig.base_url", url);
		System.setProperty("remoteconfig.api_url", url);
		System.setProperty("remoteconfig.logo_url_format", url + "logo/%d/%s");
	}

	@After
	public void stopServer() {
		server.stop();
		for (String key : KEYS) System.clearProperty("remoteconfig." + key);
		// Undoes the TestScheduler hook that the server-down test installs, which would otherwise
		// stay in place for the following tests.
		RxJavaPlugins.setComputationSchedulerHandler(null);
	}

	@Test
	public void firstStartShowsTheCityList() {
		start();
		assertEquals("Choose your city", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.cities_toolbar)).getTitle());
		// rowNames reads only rows laid out on screen, so both cities must be visible at once.
		assertEquals(List.of("Samplevo", "Testograd"), rowNames());
	}

	@Test
	public void downloadFetchesTheCityDataWithProgress() {
		start();
		openCity("Testograd", true);
		List<Integer> progress = new ArrayList<>();
		// observeForever records every progress value from now on, so the 100 checked below cannot
		// be missed between polls.
		viewModel().progress.observeForever(progress::add);
		click(R.id.city_download);
		// Checked right after the click, before any looper run, so the loading state must be set
		// at once.
		assertVisible(true, R.id.city_loading_status, R.id.city_cancel);
		assertVisible(false, R.id.city_download, R.id.city_select);

		waitFor(() -> activity.findViewById(R.id.city_select).getVisibility() == View.VISIBLE);
		assertEquals(LATEST, AppPreferences.getDbCurrentVersion(1));
		// The recorded values are the failure message, which shows how far progress got if 100
		// never came.
		assertTrue(progress.toString(), progress.contains(100));
		assertFalse(CityBusApplication.getCityRepository().getRouteIds().isEmpty());
		assertVisible(true, R.id.city_select, R.id.city_db_info);
		assertVisible(false, R.id.city_download, R.id.city_cancel, R.id.city_loading_status);
	}

	@Test
	public void selectOpensTheHomeScreen() {
		download();
		click(R.id.city_select);
		idle();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(1, AppPreferences.getCityId());
	}

	@Test
	public void updateBringsOlderDataToTheLatestVersion() {
		download();
		// the data on the device is one version behind
		AppPreferences.setDbCurrentVersion(OLD, 1);
		activity.onBackPressed();
		idle();
		openCity("Testograd", true);
		assertVisible(true, R.id.city_update, R.id.city_update_available);

		click(R.id.city_update);
		// the update shows that it runs, and cannot be started again meanwhile
		assertVisible(true, R.id.city_loading_status);
		// The disabled button keeps a second update from starting while one runs.
		assertFalse(activity.findViewById(R.id.city_update).isEnabled());
		waitFor(() -> activity.findViewById(R.id.city_update).getVisibility() == View.GONE);
		assertEquals(LATEST, AppPreferences.getDbCurrentVersion(1));
		assertVisible(false, R.id.city_update_available);
		assertVisible(true, R.id.city_select, R.id.city_up_to_date);
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		start();
		// a tap on the row downloads a city without data after 2 s
		openCity("Testograd", false);
		assertVisible(true, R.id.city_cancel);

		click(R.id.city_cancel);
		assertVisible(true, R.id.city_download);
		assertVisible(false, R.id.city_cancel, R.id.city_loading_status);
		// Waits 2.5 s in real time, past the row tap's 2 s delay, so a download not stopped by
		// cancel would have begun.
		Thread.sleep(2500);
		idle();
		// 0 means no data version is stored for city 1.
		assertEquals(0, AppPreferences.getDbCurrentVersion(1));
		assertVisible(true, R.id.city_download);
	}

	@Test
	public void clearDeletesTheCityData() {
		download();
		click(R.id.city_clear);
		idle();
		ClearCityDialog dialog = (ClearCityDialog) activity.getSupportFragmentManager().findFragmentByTag("city_clear_confirm_dialog");
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(0, AppPreferences.getDbCurrentVersion(1));
		assertVisible(true, R.id.city_download, R.id.city_no_db);
		assertVisible(false, R.id.city_select, R.id.city_db_info);
	}

	@Test
	public void downloadWithTheServerDownEndsInTheErrorState() {
		start();
		openCity("Testograd", true);
		// Stopped before the click, so every request of the download fails.
		server.stop();
		// the three retries wait 5 s each: on a clock the test moves
		TestScheduler clock = new TestScheduler();
		// Every computation scheduler the app asks for becomes this clock, so retry delays pass
		// only when the test advances it.
		RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
		click(R.id.city_download);

		waitFor(() -> {
			// Each poll moves the clock 5 s, one retry's wait, while the loop's real sleeps let
			// the failed requests come back; the toast appears only after the last retry has
			// failed.
			clock.advanceTimeBy(5, TimeUnit.SECONDS);
			return "Could not download the city data".equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(0, AppPreferences.getDbCurrentVersion(1));
		assertVisible(true, R.id.city_download);
		assertVisible(false, R.id.city_cancel, R.id.city_select);
	}

	@Test
	public void locationInACityOffersIt() {
		// Granted before start, so the activity can use the last known location as it starts.
		shadowOf(CityBusApplication.getInstance()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		locateInSamplevo();
		start();

		View text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals("You seem to be in Samplevo", ((TextView) text).getText().toString());
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		idle();
		assertEquals("Samplevo", ((TextView) activity.findViewById(R.id.city_name)).getText().toString());
		click(R.id.city_cancel);
	}

	@Test
	public void aLocationArrivingAfterACityOpenedLeavesTheGoneListAlone() {
		locateInSamplevo();
		start();
		// The list's parent is kept because the list leaves the screen when the city page replaces
		// it.
		ViewGroup listRoot = (ViewGroup) activity.findViewById(R.id.city_list).getParent();
		// location is allowed and looked up; the city's page replaces the list before the answer
		// comes (the stand-in answers at once, so the page opens here without the tap's animation)
		shadowOf(CityBusApplication.getInstance()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		// Answers the activity's own last request with PERMISSION_GRANTED (0) for both permissions
		// it asked for.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
		// Sets the chosen city and opens page 2 as a tap would; executePendingTransactions swaps
		// in the page at once.
		viewModel().selectedCity = CityBusApplication.getCityRepository().getCity(1);
		activity.navigateToPage(2);
		activity.getSupportFragmentManager().executePendingTransactions();
		idle();

		assertEquals("Testograd", ((TextView) activity.findViewById(R.id.city_name)).getText().toString());
		// No snackbar may appear in the old list's container once the city page has replaced it.
		assertNull(listRoot.findViewById(com.google.android.material.R.id.snackbar_text));
	}

	@Test
	public void backOnTheListExitsOnASecondPress() {
		start();
		// The first Back only warns with a toast; the second finishes the activity.
		activity.onBackPressed();
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShowsItsMessage() {
		start();
		shadowOf(activity).clickMenuItem(R.id.cities_about);
		idle();
		AlertDialog dialog = (AlertDialog) ((AboutDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cities_about_dialog")).getDialog();
		assertEquals("About", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Live public transport"));
	}

	private static void locateInSamplevo() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(49.1);
		location.setLongitude(27.41);
		location.setTime(1);
		LocationManager manager = CityBusApplication.getInstance().getSystemService(LocationManager.class);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	private void start() {
		activity = Robolectric.buildActivity(CitiesActivity.class).setup().get();
		idle();
		// the list is refreshed from the server at start
		waitFor(() -> activity.findViewById(R.id.city_progress).getVisibility() == View.GONE);
	}

	/** Opens the city with a tap on its row, or on its card (which does not start a download). */
	private void openCity(String name, boolean card) {
		RecyclerView list = activity.findViewById(R.id.city_list);
		// Row index comes from the names on screen, which matches the adapter position only while
		// the list is not scrolled.
		int row = rowNames().indexOf(name);
		View item = list.findViewHolderForAdapterPosition(row).itemView;
		(card ? item.findViewById(R.id.city_details) : item).performClick();
		idle();
	}

	private void download() {
		start();
		openCity("Testograd", true);
		click(R.id.city_download);
		waitFor(() -> activity.findViewById(R.id.city_select).getVisibility() == View.VISIBLE);
	}

	private List<String> rowNames() {
		RecyclerView list = activity.findViewById(R.id.city_list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.city_name)).getText().toString());
		}
		return names;
	}

	private CityViewModel viewModel() {
		// A ViewModelProvider on the activity returns the same activity-scoped instance on each
		// call, the one the screen uses.
		return new androidx.lifecycle.ViewModelProvider(activity).get(CityViewModel.class);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void assertVisible(boolean visible, int... ids) {
		for (int id : ids) {
			assertEquals(activity.getResources().getResourceEntryName(id), visible, activity.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		// Up to 200 rounds of a 50 ms real sleep followed by a looper run, about 10 s; the
		// condition is evaluated once more after the loop, so one with side effects runs an extra
		// time.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void idle() {
		// Runs every task due now without moving the looper clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
