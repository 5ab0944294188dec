/*
 * Robolectric tests of MyFirebaseMessagingService and the notification it posts, under HomeTest's
 * saved-city application. receive() builds a data message with a title, a text, a page_id and a
 * button and hands it straight to onMessageReceived of a service Robolectric has set up; posted()
 * reads the notification back from the shadow NotificationManager. The tests compare the message's
 * city_id with the stored city to see whether anything is posted, check that a new token is
 * stored, and follow the notification's delete and content intents to
 * NotificationDismissedReceiver and MainActivity.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ads.AppPreferences;
import app.search.SearchFragment;

@RunWith(ObjectBoxTestRunner.class)
@Config(application = HomeTest.SavedCityApplication.class)
public class PushTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Context and manager are taken per test instance, and the shadow manager is read through them
	 * in posted().
	 */
	private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

	/** A message with a title, a text and both buttons, for the city given (none if null). */
	private void receive(String cityId) {
		RemoteMessage.Builder message = new RemoteMessage.Builder("broadcast@fcm.googleapis.com")
				.addData("title", "Night buses").addData("message", "They run until 2 am").addData("page_id", "3")
				.addData("play_button", "true").addData("button_name", "Timetable").addData("button_url", "https://example.org/night");
		// city_id is optional; without it the notification is still posted, as
		// aMessageForNoCityPostsTheNotification checks.
		if (cityId != null)
			message.addData("city_id", cityId);
		// setupService creates the service and runs its onCreate, so the message is handled as
		// delivered, with no messaging backend involved.
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
	}

	private Notification posted() {
		// Returns null when nothing was posted under 1206, which
		// aMessageForAnotherCityPostsNothing relies on.
		return shadowOf(notifications).getNotification(1206);
	}

	@Test
	public void aMessageForTheCurrentCityPostsTheNotification() {
		receive(String.valueOf(AppPreferences.getCityId()));

		Notification notification = posted();
		assertEquals("Night buses", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("They run until 2 am", notification.extras.getString(Notification.EXTRA_TEXT));
		// Two actions, the second titled by button_name.
		assertEquals(2, notification.actions.length);
		assertEquals("Timetable", notification.actions[1].title.toString());
		assertEquals("admin_channel", notification.getChannelId());
		// The channel is created along with the notification, so it exists by name afterwards.
		assertNotNull(notifications.getNotificationChannel("admin_channel"));

		// Swiping it away is logged.
		Intent dismissed = shadowOf(notification.deleteIntent).getSavedIntent();
		// The delete intent targets the receiver; sending it and idling the looper runs the
		// receiver before the logged events are read.
		assertEquals(NotificationDismissedReceiver.class.getName(), dismissed.getComponent().getClassName());
		context.sendBroadcast(dismissed);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FirebaseAnalytics.getInstance(context).getLoggedEvents().stream()
				.anyMatch(event -> event.first.equals("notification_dismissed")));
	}

	@Test
	public void aMessageForNoCityPostsTheNotification() {
		receive(null);

		assertNotNull(posted());
	}

	@Test
	public void aMessageForAnotherCityPostsNothing() {
		// One more than the stored id is always a different city, so nothing is posted.
		receive(String.valueOf(AppPreferences.getCityId() + 1));

		assertNull(posted());
	}

	@Test
	public void aNewTokenIsStored() {
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-42");

		assertEquals("token-42", AppPreferences.getToken());
	}

	@Test
	public void openingTheNotificationStartsTheHomeScreenWithTheNewestMessage() {
		// An older message, still unopened, is replaced on the screen by the newer one.
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("broadcast@fcm.googleapis.com")
				.addData("title", "Roadworks").addData("message", "Route 5 is diverted").addData("page_id", "1").build());
		// Both messages post under the same id, so the newer replaces the older, and its content
		// intent carries the newer text.
		receive(null);
		Intent open = shadowOf(posted().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("They run until 2 am", open.getStringExtra("message"));

		// Granted before the activity starts, as HomeTest's setUp does.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// try-with-resources closes the controller even when an assertion fails.
		try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open)) {
			controller.setup();
			// page_id "3" opens the search page, the same number the drawer gives search in
			// HomeTest.
			shadowOf(Looper.getMainLooper()).idle();
			// Its page_id (a String, as every data value) wins over the message dialog.
			assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)
					instanceof SearchFragment);
		}
	}
}
