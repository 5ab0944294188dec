/*
 * Tests the feedback form against a local StubServer, whose address reaches the app through the
 * system property remoteconfig.feedback_url. open() starts the activity, waits for the captcha,
 * ticks the agreement and checks that sending is allowed. send() fills the three fields, clicks
 * send and waits until the view model's status is no longer 1. Requests run off the main thread,
 * so await alternates short sleeps with idling the main looper. @After closes each test's activity
 * controller, and stops the server unless a test has already done so.
 */
package ua.in.citybus.feedback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ads.AppPreferences;
import server.StubServer;
import ua.in.citybus.ObjectBoxTestRunner;
import ua.in.citybus.R;

@RunWith(ObjectBoxTestRunner.class)
public class FeedbackTest {
	private StubServer server;
	private ActivityController<FeedbackActivity> controller;
	private FeedbackActivity activity;
	private FeedbackViewModel viewModel;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("remoteconfig.feedback_url", "http://127.0.0.1:" + server.getPort() + "/");
	}

	@After
	public void stopServer() {
		// the form's answers that come later reach no window of the next test
		controller.close();
		// serverDownShowsTheSendError stops the server itself and clears the field, so it is not
		// stopped a second time here.
		if (server != null) server.stop();
		System.clearProperty("remoteconfig.feedback_url");
	}

	/** Idles the main looper until the condition holds: the requests run on other threads. */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 25 ms, about five seconds, after which the assertion fails if the
		// condition still does not hold.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Opens the form and waits for its captcha. */
	private void open() throws InterruptedException {
		controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
		activity = controller.get();
		viewModel = new ViewModelProvider(activity).get(FeedbackViewModel.class);
		// The captcha stays null until the server's answer has been handled on the main looper.
		await(() -> viewModel.captcha.getValue() != null);
		assertEquals(View.GONE, activity.findViewById(R.id.feedback_captcha_loading).getVisibility());
		// The send button is checked only after the agreement box is clicked, which turns sending
		// on.
		activity.findViewById(R.id.feedback_agree).performClick();
		assertTrue(activity.findViewById(R.id.feedback_send).isEnabled());
	}

	private void send(String name, String email, String text) throws InterruptedException {
		((EditText) activity.findViewById(R.id.feedback_name)).setText(name);
		((EditText) activity.findViewById(R.id.feedback_email)).setText(email);
		((EditText) activity.findViewById(R.id.feedback_text)).setText(text);
		activity.findViewById(R.id.feedback_send).performClick();
		await(() -> viewModel.status.getValue() != 1);
	}

	@Test
	public void messageWithCaptchaIsSent() throws Exception {
		open();
		send("Olena", "olena@example.com", "The bus 12 is late");

		assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback_success).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.feedback_form).getVisibility());
		// A sent message also stores the sender's name in AppPreferences.
		assertEquals("Olena", AppPreferences.getUserName());

		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongCaptchaShowsTheServerMessage() throws Exception {
		open();
		// Overwriting the captcha makes the server reject the message, and the toast shows the
		// server's text unchanged.
		viewModel.captcha.setValue("0");
		send("Olena", "olena@example.com", "Hello");

		assertEquals("The captcha code is wrong, please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback_form).getVisibility());
	}

	@Test
	public void emptyFieldsAreRefused() throws Exception {
		open();
		// A blank name passes the form (only the text is trimmed), the server refuses it.
		send("  ", "olena@example.com", "Hello");
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());

		// An empty e-mail never leaves the form.
		send("Olena", "", "Hello");
		EditText email = activity.findViewById(R.id.feedback_email);
		// The field check marks the e-mail field with an error and sets status to 400 on the
		// client, so the wait in send() ends at once.
		assertEquals(activity.getString(R.string.feedback_field_required), String.valueOf(email.getError()));
		assertEquals(Integer.valueOf(400), viewModel.status.getValue());
	}

	@Test
	public void serverDownShowsTheSendError() throws Exception {
		open();
		// With the server gone the request cannot connect, and the form falls back to its generic
		// send error.
		server.stop();
		server = null;
		send("Olena", "olena@example.com", "Hello");

		assertNotNull(ShadowToast.getLatestToast());
		assertEquals(activity.getString(R.string.feedback_send_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.feedback_success).getVisibility() == View.VISIBLE);
	}
}
