/*
 * Tests the home screen's first-run tutorial. Before each test a StubServer is started through
 * TestCity and city 1 is downloaded from it, so MainActivity opens on real data; afterwards the
 * last MainActivity is torn down and the server stopped. start() destroys any earlier MainActivity
 * before building a new one, so a second start reads the tutorial state that was stored.
 * showcase() finds the current hint among the children of the window's decor view. click() idles
 * the looper after each tap, so the next hint is already attached when the test looks for it.
 */
package ua.in.citybus.materialshowcaseview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.routes.ShortcutsDialogFragment;
import server.StubServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.ObjectBoxTestRunner;
import ua.in.citybus.PreferencesActivity;
import ua.in.citybus.R;
import ua.in.citybus.TestCity;

/**
 * The first-run tutorial on the home screen, on city 1 loaded from the stand-in server.
 */
@RunWith(ObjectBoxTestRunner.class)
public class ShowcaseTutorialTest {
    private StubServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void loadCity() throws Exception {
        server = TestCity.startServer();
        TestCity.download(1);
    }

    @After
    public void stopServer() {
        controller.pause().stop().destroy();
        TestCity.stopServer(server);
    }

    @Test
    public void hintsFollowOneAnotherTapByTap() {
        MainActivity activity = start();
        List<String> titles = new ArrayList<>();
        // Six dismissals walk through the six hints of the map part. The seventh hint is then read
        // without being dismissed.
        for (int i = 0; i < 6; i++) {
            ShowcaseView hint = showcase(activity);
            titles.add(title(hint));
            click(hint.findViewById(R.id.showcase_dismiss));
        }
        // the last hint of the live map leads on to the routes page and its hint
        assertEquals(2, activity.getCurrentPage());
        titles.add(title(showcase(activity)));
        assertEquals(Arrays.asList("Welcome", "The live map", "Traffic and notices", "Routes on the map",
                "Arrivals at a stop", "Choose routes", "Routes"), titles);
    }

    @Test
    public void stopsHintTextLiesOutsideTheStopPanelThatSlidesUpUnderIt() {
        MainActivity activity = start();
        // Hints are dismissed until the pager reaches page 5, where the stops hint appears.
        while (activity.getCurrentPage() != 5) {
            click(showcase(activity).findViewById(R.id.showcase_dismiss));
        }
        // the stop's sheet slides up under the hint
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShowcaseView hint = showcase(activity);
        assertEquals("Stops", title(hint));
        // The highlighted area is the grandparent of the stop name view, the panel that holds it,
        // and the hint's title and text must both lie outside it.
        Rect highlight = place((View) activity.findViewById(R.id.stop_name).getParent().getParent());
        assertFalse(Rect.intersects(highlight, place(hint.findViewById(R.id.showcase_title))));
        assertFalse(Rect.intersects(highlight, place(hint.findViewById(R.id.showcase_text))));
    }

    @Test
    public void skippingEndsTheTutorialAndItStaysAwayOnTheNextStart() throws InterruptedException {
        skipTutorial();

        assertNull(showcase(start()));
    }

    @Test
    public void resetFromSettingsShowsItAgain() throws InterruptedException {
        skipTutorial();

        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
        idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .getFragments().get(0);
        // The settings fragment is the first fragment of the activity, and a click on its tutorial
        // row resets the tutorial.
        screen.findPreference("tutorial").performClick();
        idle();
        // Settings is torn down before the home screen starts again, so the new MainActivity sees
        // the reset state.
        settings.pause().stop().destroy();

        assertEquals("Welcome", title(showcase(start())));
    }

    @Test
    public void skippingTheMapPartKeepsTheOtherPagesHints() {
        MainActivity activity = start();
        // The skip is pressed on the second hint, inside the map part, so only the rest of the map
        // hints are dropped.
        click(showcase(activity).findViewById(R.id.showcase_dismiss));
        click(showcase(activity).findViewById(R.id.showcase_skip));

        // the tutorial goes on with the routes page's hint
        assertEquals(2, activity.getCurrentPage());
        assertEquals("Routes", title(showcase(activity)));
        assertFalse(ShowcaseTutorial.isSkipped());
        assertFalse(activity.getShowcaseHelper().hasPendingMapSteps());
    }

    @Test
    public void aSingleUseQueueGoesOnWhereItStoppedAndOnceDoneStaysDone() {
        ShowcaseTutorial.setAllStatuses(false);
        MainActivity activity = start();
        queue(activity).start();
        click(showcase(activity).findViewById(R.id.showcase_dismiss));
        // the screen closes over the second hint
        showcase(activity).detach();

        // A new queue with the same single-use id picks up at the second hint.
        ShowcaseQueue queue = queue(activity);
        queue.start();
        assertEquals("The live map", title(showcase(activity)));
        click(showcase(activity).findViewById(R.id.showcase_dismiss));
        // After its last hint the queue counts as completed, and a later queue with the same id
        // shows nothing.
        assertTrue(queue.isSequenceCompleted());
        queue(activity).start();
        assertNull(showcase(activity));
    }

    /**
     * Two hints, without ids of their own, in a queue that keeps its progress.
     */
    private static ShowcaseQueue queue(MainActivity activity) {
        // The single-use id "two_hints" is the key that carries progress from one queue object to
        // the next.
        return new ShowcaseQueue(activity).singleUse("two_hints")
                .addShowcase(new ShowcaseView.ShowcaseViewBuilder(activity).withoutTarget()
                        .setTitleText(R.string.tutorial_tracking_start_title).build())
                .addShowcase(new ShowcaseView.ShowcaseViewBuilder(activity).withoutTarget()
                        .setTitleText(R.string.tutorial_tracking_map_title).build());
    }

    /**
     * Skips the whole tutorial from its first hint and lets its end run.
     */
    private void skipTutorial() throws InterruptedException {
        MainActivity activity = start();
        click(showcase(activity).findViewById(R.id.showcase_skip));
        // The short real-time sleep and the idle let the end of the skip run before the checks.
        Thread.sleep(300);
        idle();
        assertNull(showcase(activity));
        assertTrue(ShowcaseTutorial.isSkipped());
        // the dialogs held back during the tutorial come next, starting with the shortcuts
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog")
                instanceof ShortcutsDialogFragment);
    }

    private MainActivity start() {
        // Only one MainActivity is alive at a time, so hints from an earlier window cannot be
        // found.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * The hint over the activity, or null.
     */
    private static ShowcaseView showcase(MainActivity activity) {
        // Hints are added straight to the decor view, so only its direct children are searched,
        // and the first ShowcaseView found is returned.
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < window.getChildCount(); i++) {
            if (window.getChildAt(i) instanceof ShowcaseView) {
                return (ShowcaseView) window.getChildAt(i);
            }
        }
        return null;
    }

    private static Rect place(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The view's top-left corner in window coordinates plus its size, so views can be tested
        // for overlap; at (10, 20) with size 100 by 50 this gives Rect(10, 20, 110, 70).
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    private static String title(ShowcaseView hint) {
        return ((TextView) hint.findViewById(R.id.showcase_title)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
