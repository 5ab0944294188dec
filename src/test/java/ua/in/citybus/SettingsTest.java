/*
 * Robolectric tests that open the settings screen and the marker editor, use their preferences as
 * a user would (switch and list clicks, the map zoom picker, taps on seek bars, the Up button) and
 * check what ends up in AppPreferences and on screen. After each action the main looper is idled,
 * so that posted work, dialogs and fragment transactions settle before the assertions run.
 * openSettings and fragment find the preference fragment inside its container. tapSeekBarEnd
 * brings one preference row into view and sends a real down and up touch pair to that row's seek
 * bar.
 */
package ua.in.citybus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import ads.AppPreferences;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.views.CustomSeekBar;

/**
 * NATIVE graphics mode makes Robolectric really draw into bitmaps, which the Bitmap.sameAs checks
 * in the marker editor test depend on.
 */
@RunWith(ObjectBoxTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Returns null if the container holds no fragment, and throws ClassCastException if the
	 * fragment there is not a preference fragment.
	 */
	private static PreferenceFragmentCompat fragment(FragmentActivity activity, int containerId) {
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(containerId);
	}

	private static PreferenceFragmentCompat openSettings() {
		PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
		// Fragment commits and binding of the preference list are posted to the main looper, so
		// without this idle the container lookup could still find nothing.
		shadowOf(getMainLooper()).idle();
		return fragment(activity, R.id.preferences_container);
	}

	/** A tap at the right end of the seek bar of a preference row, as a finger would. */
	private static void tapSeekBarEnd(PreferenceFragmentCompat fragment, String key) {
		Preference preference = fragment.findPreference(key);
		// The adapter of a preference list implements PreferencePositionCallback, which maps a
		// Preference to the index of its row.
		int position = ((PreferenceGroup.PreferencePositionCallback) fragment.getListView().getAdapter())
				.getPreferenceAdapterPosition(preference);
		// RecyclerView only creates view holders for rows that are laid out, so an off-screen row
		// would give a null holder below; the idle runs the layout pass after the scroll.
		fragment.getListView().scrollToPosition(position);
		shadowOf(getMainLooper()).idle();
		SeekBar seekBar = fragment.getListView().findViewHolderForAdapterPosition(position)
				.itemView.findViewById(R.id.seekbar);
		// x is the last pixel inside the bar, so the progress goes to its maximum (a 200 px bar
		// gets x = 199); y is the vertical middle of the bar.
		float x = seekBar.getWidth() - 1, y = seekBar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The down event sets the progress at x, and the up event 50 ms later ends the drag, so
		// the bar's stop-tracking listener fires; the idle that follows runs whatever that
		// listener posts.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void switchAndListAreStoredInAppPreferences() {
		PreferenceFragmentCompat settings = openSettings();

		// The assertion expects the switch to be on after a single click, so the test relies on it
		// starting off.
		settings.findPreference("keep_screen_on").performClick();
		assertTrue(AppPreferences.isKeepScreenOn());

		settings.findPreference("draw_mode").performClick();
		shadowOf(getMainLooper()).idle();
		// ListPreference shows its choices as a DialogFragment under this fixed tag in the parent
		// fragment manager.
		DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager()
				.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
		((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 0, 0);
		shadowOf(getMainLooper()).idle();

		// Picking row 0 stored the value 1, so the first entry of the list is draw mode 1.
		assertEquals(1, AppPreferences.getDrawMode());
		// Smooth movement and the frame rate apply only to the permanent mode (2).
		assertFalse(settings.findPreference("smooth_animation_enabled").isEnabled());
		assertFalse(settings.findPreference("animation_framerate").isEnabled());
	}

	@Test
	public void mapPickerStoresTheChosenZoom() {
		PreferenceFragmentCompat settings = openSettings();
		Preference zoom = settings.findPreference("tracking_zoom_threshold");
		assertEquals("16.0", zoom.getSummary().toString());

		zoom.performClick();
		shadowOf(getMainLooper()).idle();
		DialogFragment picker = (DialogFragment) settings.getParentFragmentManager()
				.findFragmentByTag("map_preference_dialog");
		SupportMapFragment mapFragment = (SupportMapFragment) picker.getChildFragmentManager()
				.findFragmentById(R.id.map_container);
		// The one-element array lets the callback hand the map out; getMapAsync answers on the
		// main looper, which is why the idle follows.
		GoogleMap[] map = new GoogleMap[1];
		mapFragment.getMapAsync(m -> map[0] = m);
		shadowOf(getMainLooper()).idle();
		assertEquals(16f, map[0].getCameraPosition().zoom, 0.01f);

		// This keeps the same target and only changes the zoom. button1 is the positive button,
		// and pressing it stores the camera's current zoom.
		map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(map[0].getCameraPosition().target, 18.5f));
		picker.requireView().findViewById(android.R.id.button1).performClick();
		shadowOf(getMainLooper()).idle();

		assertEquals("18.5", zoom.getSummary().toString());
		// With the threshold now at 18.5, zoom 18 falls below it and 18.5 meets it, so the
		// comparison includes the threshold itself.
		assertFalse(AppPreferences.shouldUseSmartView(18f));
		assertTrue(AppPreferences.shouldUseSmartView(18.5f));
		assertNull(settings.getParentFragmentManager().findFragmentByTag("map_preference_dialog"));
	}

	@Test
	public void markerEditorPreviewFollowsSizeAndRing() {
		MarkerCustomizePreferenceActivity activity = Robolectric.setupActivity(MarkerCustomizePreferenceActivity.class);
		shadowOf(getMainLooper()).idle();
		PreferenceFragmentCompat marker = fragment(activity, R.id.marker_preferences_container);
		View preview = activity.findViewById(R.id.marker_preview);
		int width = preview.getLayoutParams().width;
		Bitmap before = ((BitmapDrawable) preview.getBackground()).getBitmap();

		tapSeekBarEnd(marker, "marker_size");
		assertEquals(60, AppPreferences.getMarkerSize());
		assertTrue(preview.getLayoutParams().width > width);

		// Each bitmap is saved before the next change, so that every step can be compared with the
		// step before it.
		Bitmap sized = ((BitmapDrawable) preview.getBackground()).getBitmap();
		tapSeekBarEnd(marker, "marker_ring_width");
		// The float seek bar: 0..6 in steps of 0.5.
		assertEquals(6f, AppPreferences.getMarkerRingWidth(), 0.001f);
		Bitmap ringed = ((BitmapDrawable) preview.getBackground()).getBitmap();
		assertFalse(ringed.sameAs(sized));
		assertFalse(sized.sameAs(before));

		// Up finishes this editor instead of starting another activity, unlike Up on the settings
		// screen below.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSeekBarMadeInCodeShowsItsDefaultRange() {
		// Built from a context alone with no XML attributes, the bar shows its default labels.
		CustomSeekBar bar = new CustomSeekBar(Robolectric.setupActivity(MarkerCustomizePreferenceActivity.class));
		assertEquals("0", ((TextView) bar.findViewById(R.id.seekbar_value)).getText().toString());
		assertEquals("100", ((TextView) bar.findViewById(R.id.seekbar_max)).getText().toString());
	}

	@Test
	public void tutorialResetAndUpReturnHome() {
		// Every status is cleared before the screen opens, and the check below expects that state
		// to count as skipped.
		ShowcaseTutorial.setAllStatuses(false);
		PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
		shadowOf(getMainLooper()).idle();
		PreferenceFragmentCompat settings = fragment(activity, R.id.preferences_container);
		assertTrue(ShowcaseTutorial.isSkipped());

		settings.findPreference("tutorial").performClick();
		assertTrue(AppPreferences.isTutorialShown());
		assertFalse(ShowcaseTutorial.isSkipped());

		// Up starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing home screen is
		// brought forward and the activities above it are closed.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertNotNull(home);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(FirebaseAnalytics.getInstance(activity).getLoggedEvents().stream()
				.anyMatch(e -> e.first.equals("tutorial_reset")));
	}
}
