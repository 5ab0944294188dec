/*
 * Robolectric tests of MainActivity's start page, drawer, back handling, broadcast and push
 * messages and update snackbar, and of the DialogManager queue on a bare host activity.
 * SavedCityApplication seeds the preferences before the application starts, so each activity opens
 * for a returning user in city 2. setUp empties the DialogManager singleton, start() records every
 * controller so tearDown can close them, and tearDown also clears the process-wide test state some
 * tests set. The helpers read the outcome: page() the fragment in the content frame, dialog() the
 * fragment under the "managed_dialog" tag, and nextStarted() the next intent the activity started.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ads.AppPreferences;
import ads.DialogManager;
import app.routes.VehicleTypeTabsFragment;
import app.search.SearchFragment;
import app.state.TrackingFragment;
import app.stops.StopsFragment;
import dialogs.AboutDialogFragment;
import dialogs.LocationErrorDialogFragment;
import dialogs.NetworkErrorDialogFragment;
import dialogs.ProgressDialogFragment;
import events.ConfigChangedEvent;
import favourites.TabbedFavouritesFragment;
import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.model.City;

@RunWith(ObjectBoxTestRunner.class)
@Config(application = HomeTest.SavedCityApplication.class)
public class HomeTest {

	/** A returning user: city 2 (with data) was chosen before, and the tutorial is done. */
	public static class SavedCityApplication extends CityBusApplication {
		@Override
		public void onCreate() {
			// commit() writes before returning, and both writes come before super.onCreate(), so
			// the application finds them when it starts.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("city_id", 2).commit();
			// The showcase preferences are a separate file from the default ones, so they take
			// their own editor and commit.
			getSharedPreferences("material_showcaseview_prefs", MODE_PRIVATE).edit().putInt("status_skip", -1).commit();
			super.onCreate();
		}
	}

	/**
	 * Holds the MainActivity controllers and the bare host activities alike; JUnit makes a new
	 * test instance per method, so the list starts empty each time.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// DialogManager is one per process: each test starts with an empty one.
		Field instance = DialogManager.class.getDeclaredField("instance");
		// The field is found with getDeclaredField, so setAccessible is needed before it can be
		// written.
		instance.setAccessible(true);
		// The first null is the target, as the field is static; the second clears the stored
		// manager.
		instance.set(null, null);
		// Granted before any activity starts, so any check the activity makes finds the permission
		// already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers)
			controller.close();
		// System properties and the update factory's test hook are process-wide, so what
		// broadcastMessagesShowOnce and aDownloadedUpdateOffersARestart set would otherwise leak
		// into later tests.
		System.clearProperty("remoteconfig.broadcast_message");
		AppUpdateManagerFactory.setTestUpdate(0, null);
	}

	private MainActivity start(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		// Added before setup(), so tearDown still closes the controller if setup throws.
		controllers.add(controller);
		controller.setup();
		idle();
		return controller.get();
	}

	private MainActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Asserts the item is visible first, so a test fails if the drawer hides it, then performs it
	 * as a tap would and drains the looper so the page or dialog is committed before the caller
	 * looks.
	 */
	private static void nav(MainActivity activity, int itemId) {
		NavigationView navigationView = activity.findViewById(R.id.nav_view);
		assertTrue(navigationView.getMenu().findItem(itemId).isVisible());
		navigationView.getMenu().performIdentifierAction(itemId, 0);
		idle();
	}

	private static Fragment page(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static DialogFragment dialog(AppCompatActivity activity) {
		// Returns null when no fragment holds the tag, which several tests assert; the cast fails
		// if something other than a DialogFragment holds it.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
	}

	private static String message(DialogFragment dialog) {
		// requireDialog() throws if the fragment has no dialog yet, so callers idle the looper
		// before reading the message.
		return ((TextView) dialog.requireDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static Intent nextStarted(MainActivity activity) {
		// Each call removes the intent it returns, so repeated calls walk through the started
		// activities in order.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsTheLiveMapOfTheSavedCity() {
		MainActivity activity = start();

		assertTrue(page(activity) instanceof TrackingFragment);
		// Page numbers as this file checks them: 1 for the live map, and 2 routes, 3 search and 5
		// stops in drawerOpensThePages.
		assertEquals(1, activity.getCurrentPage());
		assertEquals(2, CityBusApplication.getCurrentCity().getId());
		NavigationView navigationView = activity.findViewById(R.id.nav_view);
		assertNotNull(navigationView.getHeaderView(0).findViewById(R.id.nav_header_logo));
	}

	@Test
	public void insetsGivenAsARectReachThePage() throws Exception {
		ViewGroup frame = start().findViewById(R.id.content_frame);
		// A one-element array lets the lambda write the result; it stays null if the listener
		// never runs, and the final assertion then throws.
		WindowInsets[] given = {null};
		frame.getChildAt(0).setOnApplyWindowInsetsListener((v, insets) -> given[0] = insets);
		// the older way a window hands down its insets
		Method fitSystemWindows = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
		// fitSystemWindows(Rect) is protected on View, so it is reached by reflection.
		fitSystemWindows.setAccessible(true);
		fitSystemWindows.invoke(frame, new Rect(0, 48, 0, 0));
		// The value is read only after measure, which gives the frame the chance to pass the 48 px
		// top inset on to its child.
		frame.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		assertEquals(48, given[0].getSystemWindowInsetTop());
	}

	@Test
	public void drawerOpensThePages() {
		MainActivity activity = start();

		nav(activity, R.id.nav_routes);
		assertTrue(page(activity) instanceof VehicleTypeTabsFragment);
		assertEquals(2, activity.getCurrentPage());
		nav(activity, R.id.nav_search);
		assertTrue(page(activity) instanceof SearchFragment);
		assertEquals(3, activity.getCurrentPage());
		nav(activity, R.id.nav_stops);
		assertTrue(page(activity) instanceof StopsFragment);
		assertEquals(5, activity.getCurrentPage());
	}

	@Test
	public void drawerOpensTheFavouritesAndTheSupportDialog() {
		MainActivity activity = start();

		nav(activity, R.id.nav_favourites);
		assertTrue(dialog(activity) instanceof TabbedFavouritesFragment);
		// Dismissed and drained so the tag finds the support dialog next and not the favourites
		// one.
		dialog(activity).dismiss();
		idle();
		nav(activity, R.id.nav_support);
		assertTrue(dialog(activity) instanceof NetworkErrorDialogFragment);

		// Its share button shares the app, as the drawer's share item does.
		((androidx.appcompat.app.AlertDialog) dialog(activity).requireDialog())
				.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
	}

	@Test
	public void drawerStartsTheOtherScreens() {
		MainActivity activity = start();

		nav(activity, R.id.nav_settings);
		assertEquals(PreferencesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		nav(activity, R.id.nav_feedback);
		assertEquals(FeedbackActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		nav(activity, R.id.nav_subscriptions);
		Intent subscriptions = nextStarted(activity);
		assertEquals(SubscriptionsActivity.class.getName(), subscriptions.getComponent().getClassName());
		// The caller extra is 1 here; the default of 0 would show if it were missing.
		assertEquals(1, subscriptions.getIntExtra("caller", 0));

		nav(activity, R.id.nav_share);
		// The share item starts a chooser, so the ACTION_SEND intent is read from its
		// EXTRA_INTENT.
		Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id="));

		nav(activity, R.id.nav_change_city);
		assertEquals(CitiesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// Changing city finishes the main activity as it starts CitiesActivity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void drawerActionViewsOpenTheCityAndTheSupportInfo() {
		MainActivity activity = start();
		NavigationView navigationView = activity.findViewById(R.id.nav_view);

		// The action view beside the support item opens an AboutDialogFragment, unlike the item
		// itself, which opened a NetworkErrorDialogFragment in
		// drawerOpensTheFavouritesAndTheSupportDialog.
		navigationView.getMenu().findItem(R.id.nav_support).getActionView().performClick();
		idle();
		assertTrue(dialog(activity) instanceof AboutDialogFragment);
		assertEquals(activity.getString(R.string.support_message), message(dialog(activity)));

		navigationView.getMenu().findItem(R.id.nav_change_city).getActionView().performClick();
		// The current city's id, 2, is passed along to the city screen.
		assertEquals(2, nextStarted(activity).getLongExtra("city_id", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addingAFavouriteNeedsSelectedRoutes() {
		MainActivity activity = start();
		NavigationView navigationView = activity.findViewById(R.id.nav_view);

		// A fresh start has no routes selected, so the favourites action view shows the toast and
		// opens no dialog.
		navigationView.getMenu().findItem(R.id.nav_favourites).getActionView().performClick();
		idle();
		assertEquals(activity.getString(R.string.favourite_no_routes), ShadowToast.getTextOfLatestToast());
		assertNull(dialog(activity));
	}

	@Test
	public void backTwiceOnTheLiveMapExits() {
		MainActivity activity = start();

		activity.onBackPressed();
		// The first press only warns; the second, with no other press in between, finishes.
		assertEquals(activity.getString(R.string.exit_press_back_again), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitAsksTheLikeDialogOnceTheIntervalHasPassed() {
		MainActivity activity = start();
		// Setting the last showing to 1 puts it far enough back for the interval to have passed.
		AppPreferences.setLikeDialogShownAt(1);

		nav(activity, R.id.nav_exit);
		assertTrue(dialog(activity) instanceof ProgressDialogFragment);
		assertFalse(activity.isFinishing());
		((androidx.appcompat.app.AlertDialog) dialog(activity).requireDialog())
				.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The check below takes the interval in ms: 14 × 24 × 3600 × 1000 = 1,209,600,000,
		// fourteen days, and answers false because the dialog has just been shown.
		assertTrue(activity.isFinishing());
		// Asked once per interval.
		assertFalse(AppPreferences.shouldShowLikeDialog(14L * 24 * 3600 * 1000));
	}

	@Test
	public void broadcastMessagesShowOnce() throws Exception {
		System.setProperty("remoteconfig.broadcast_message",
				"{\"id\": 7, \"timeout\": 86400, \"title\": \"Works\", \"message\": \"Route 201 is closed\"}");
		City city = CityBusApplication.getCityRepository().getCity(2);
		Field field = City.class.getDeclaredField("broadcastMessage");
		field.setAccessible(true);
		// The field is private, so reflection writes the city's own message; saveCity and
		// refreshCurrentCity then make the current city carry it.
		field.set(city, "{\"id\": 3, \"timeout\": 86400, \"message\": \"New timetable\"}");
		CityBusApplication.getCityRepository().saveCity(city);
		CityBusApplication.refreshCurrentCity();

		MainActivity activity = start();
		// The remote-config message (id 7) shows first and the city's (id 3) after it is
		// dismissed.
		assertEquals("Route 201 is closed", message(dialog(activity)));
		dialog(activity).dismiss();
		idle();
		assertEquals("New timetable", message(dialog(activity)));
		dialog(activity).dismiss();
		idle();

		// A config change re-reads the messages, and neither shows again once both have been seen.
		EventBus.getDefault().post(new ConfigChangedEvent());
		idle();
		assertNull(dialog(activity));
	}

	@Test
	public void pushMessageExtrasOpenTheirPageOrDialog() {
		Context context = RuntimeEnvironment.getApplication();
		// A push message's extras are all Strings.
		MainActivity activity = start(new Intent(context, MainActivity.class).putExtra("page_id", "5"));
		assertTrue(page(activity) instanceof StopsFragment);

		Intent message = new Intent(context, MainActivity.class)
				.putExtra("title", "Hello").putExtra("message", "Night buses run today");
		// Delivered to the running activity, not a new one: the page goes to the live map and the
		// title and message show as an AboutDialogFragment.
		controllers.get(0).newIntent(message);
		idle();
		assertTrue(page(activity) instanceof TrackingFragment);
		assertTrue(dialog(activity) instanceof AboutDialogFragment);
		assertEquals("Night buses run today", message(dialog(activity)));
	}

	@Test
	public void aDownloadedUpdateOffersARestart() {
		// With a downloaded update on the factory's test hook, start shows a snackbar; its action
		// completes the update, after which the factory reports none available.
		AppUpdateManagerFactory.setTestUpdate(3800, 120);
		MainActivity activity = start();

		View action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
		assertNotNull(action);
		action.performClick();
		idle();
		assertEquals(UpdateAvailability.UPDATE_NOT_AVAILABLE, AppUpdateManagerFactory.create(activity)
				.getAppUpdateInfo().getResult().updateAvailability());
	}

	@Test
	public void dialogQueueShowsByPriorityWhileResumedAndNotSuspended() {
		ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
		controllers.add(host);
		FragmentManager fm = host.get().getSupportFragmentManager();
		DialogManager manager = DialogManager.getInstance();
		// Nothing shows until the manager is attached to a fragment manager and told the host is
		// resumed.
		manager.attach(fm);

		manager.enqueue(60, null, 1);
		manager.enqueue(50, null, 3);
		manager.enqueue(50, null, 3);
		idle();
		assertNull(dialog(host.get()));
		manager.setSuspended(true);
		manager.onResume();
		idle();
		// Suspended, a resume still shows nothing.
		assertNull(dialog(host.get()));

		manager.setSuspended(false);
		manager.onResume();
		idle();
		// The highest priority, 60, shows first: 60 with 1 comes out as a ProgressDialogFragment.
		assertTrue(dialog(host.get()) instanceof ProgressDialogFragment);
		// Nothing else shows over it.
		manager.showIfIdle(10, null);
		idle();
		assertTrue(dialog(host.get()) instanceof ProgressDialogFragment);
		dialog(host.get()).dismiss();
		idle();
		// Only on dismiss does the next one, 50 with 3, show as a LocationErrorDialogFragment.
		assertTrue(dialog(host.get()) instanceof LocationErrorDialogFragment);
		dialog(host.get()).dismiss();
		idle();
		// The second 50 was a duplicate.
		assertNull(dialog(host.get()));
	}

	@Test
	public void dialogQueueWaitsForTheDialogJustShownAndDropsRepeats() {
		ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
		controllers.add(host);
		DialogManager manager = DialogManager.getInstance();
		manager.attach(host.get().getSupportFragmentManager());
		// Resumed before anything is enqueued, unlike the test above.
		manager.onResume();

		// Asked for before the first one's show has run: it waits for that one all the same.
		manager.enqueue(60, null, 1);
		manager.enqueue(50, null, 3);
		manager.onResume();
		idle();
		// A single fragment after idling, the one from 50 with 3, so the 60 request did not show
		// alongside it.
		assertEquals(1, host.get().getSupportFragmentManager().getFragments().size());
		assertTrue(dialog(host.get()) instanceof LocationErrorDialogFragment);

		// The dialog on screen again, and a message twice in bundles of its own, are repeats.
		manager.enqueue(60, null, 1);
		for (int i = 0; i < 2; i++) {
			// Two separate Bundle objects with equal contents; only one message dialog appears
			// below, so a repeat is found by contents, not by identity.
			Bundle args = new Bundle();
			args.putString("message", "Route 201 is closed");
			manager.enqueue(40, args, 1);
		}
		dialog(host.get()).dismiss();
		idle();
		// 60 with 1, enqueued a second time, shows once, then the message once, then nothing.
		assertTrue(dialog(host.get()) instanceof ProgressDialogFragment);
		dialog(host.get()).dismiss();
		idle();
		assertEquals("Route 201 is closed", message(dialog(host.get())));
		dialog(host.get()).dismiss();
		idle();
		assertNull(dialog(host.get()));
	}
}
