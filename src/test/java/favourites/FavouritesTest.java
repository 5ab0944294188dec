/*
 * Tests the favourites panel that MainActivity shows when started with the "page_id" and "dialog"
 * extras, on city 1 stored before each test with a fresh StubServer running. openPanel rebuilds
 * the activity on each opening, destroying the one before, and returns the list of the chosen tab;
 * saveSelectionAs stores a named route set through the panel's add dialog. Checks read both the
 * panel's views and CityRepository, and the selected routes through CityBusApplication. controller
 * and activity always hold the most recently built activity, which stopServer tears down before
 * stopping the server.
 */
package favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.CityRepository;
import app.state.MapViewModel;
import dialogs.BaseFragment;
import server.StubServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.ObjectBoxTestRunner;
import ua.in.citybus.R;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.TestCity;

/**
 * The favourites panel of the home screen, opened as a push message or shortcut opens it (page
 * and "dialog" extras), on city 1 loaded from the stand-in server.
 */
@RunWith(ObjectBoxTestRunner.class)
public class FavouritesTest {
    /**
     * A new server for each test, stopped in stopServer.
     */
    private StubServer server;
    private CityRepository repository;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void loadCity() throws Exception {
        server = TestCity.startServer();
        TestCity.download(1);
        repository = CityBusApplication.getCityRepository();
        // a user who has been through the tutorial
        ShowcaseTutorial.setAllStatuses(false);
    }

    @After
    public void stopServer() {
        // The activity goes down before the server it talks to is stopped.
        controller.pause().stop().destroy();
        TestCity.stopServer(server);
    }

    @Test
    public void selectionIsSavedAsANamedSetAppliedReorderedAndDeleted() {
        saveSelectionAs(Arrays.asList(101L, 102L), "To work");
        saveSelectionAs(Arrays.asList(102L), "Evening");
        // Index 1 holds the first saved set, so the newest set comes first, the order the panel
        // shows below.
        assertEquals(Arrays.asList(101L, 102L), repository.getFavRoutes().get(1).getRouteIds());

        // Clearing the selection first shows that applying a set is what fills it again.
        select(new ArrayList<>());
        RecyclerView list = openPanel(1, 0);
        assertEquals(Arrays.asList("Evening", "To work"), names(list));
        // A tap on the "To work" row applies its routes and closes the panel.
        click(list.getChildAt(1));
        assertEquals(Arrays.asList(101L, 102L), CityBusApplication.getInstance().getSelectedRoutes());
        assertFalse(panel() instanceof TabbedFavouritesFragment);

        list = openPanel(1, 0);
        // Moving row 0 below row 1 also writes the new order to the repository, checked by name
        // below.
        drag(list, 0, 1);
        assertEquals(Arrays.asList("To work", "Evening"), names(list));
        assertEquals("To work", repository.getFavRoutes().get(0).getName());

        // Deletes "Evening", now in row 1, then "To work"; with none left the panel shows its
        // empty view.
        click(list.getChildAt(1).findViewById(R.id.delete_button));
        assertEquals(1, repository.getFavRoutes().size());
        click(list.getChildAt(0).findViewById(R.id.delete_button));
        assertTrue(repository.getFavRoutes().isEmpty());
        assertEquals(View.VISIBLE, panel().getView().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void routeLeftOutOfASetIsNotApplied() {
        saveSelectionAs(Arrays.asList(101L, 102L), "Both");
        RecyclerView list = openPanel(1, 0);
        RecyclerView routes = list.getChildAt(0).findViewById(R.id.routes_list);
        // A tap on a route inside the set's row deselects it, and applying the set then takes only
        // the routes still selected.
        click(routes.getChildAt(1));
        assertTrue(routes.getChildAt(0).isSelected() && !routes.getChildAt(1).isSelected());
        click(list.getChildAt(0));
        assertEquals(Arrays.asList(101L), CityBusApplication.getInstance().getSelectedRoutes());
    }

    @Test
    public void emptySelectionOnlyWarnsAndEmptyNameShowsAPlaceholder() {
        select(new ArrayList<>());
        openPanel(1, 0);
        // button3 opens the add dialog when routes are selected; with none it only shows a toast
        // and the panel stays.
        click(panel().getView().findViewById(android.R.id.button3));
        assertEquals("Select some routes first", ShadowToast.getTextOfLatestToast());
        assertTrue(panel() instanceof TabbedFavouritesFragment);
        // button2 closes the panel.
        click(panel().getView().findViewById(android.R.id.button2));
        assertFalse(panel() instanceof TabbedFavouritesFragment);

        saveSelectionAs(Arrays.asList(101L), "");
        // The empty name is stored as given; only the list shows a placeholder for it.
        assertEquals("", repository.getFavRoutes().get(0).getName());
        assertEquals(Arrays.asList("Unnamed set"), names(openPanel(1, 0)));
    }

    @Test
    public void starredStopIsListedOpenedShownReorderedAndDeleted() {
        // what the star on the stops page stores
        repository.saveFavStop(new FavStop(repository.getStop(1001)));
        repository.saveFavStop(new FavStop(repository.getStop(1002)));

        // From page 5, a tap on a favourite stop opens its arrivals, whose arguments carry the
        // stop id.
        RecyclerView list = openPanel(5, 1);
        assertEquals(Arrays.asList("Central Square", "Railway Station"), names(list));
        click(list.getChildAt(1));
        // 200 ms of looper time lets the arrivals fragment be added before it is looked up.
        idle(Duration.ofMillis(200));
        assertFalse(panel() instanceof TabbedFavouritesFragment);
        Fragment arrivals = activity.getSupportFragmentManager().findFragmentByTag("stops_smart_fragment");
        assertEquals(1002, arrivals.getArguments().getLong("stop_id"));

        // The panel reopens on the stops tab; on the live map a tap shows the stop there.
        list = openPanel(1, -1);
        click(list.getChildAt(0));
        Fragment map = activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
        // The map's view model is scoped to the tracking fragment; its selectedStopLive holds the
        // stop the map shows.
        Stop shown = new ViewModelProvider(map).get(MapViewModel.class).selectedStopLive.getValue();
        assertEquals(1001, shown.getId());
        assertFalse(panel() instanceof TabbedFavouritesFragment);

        list = openPanel(1, 1);
        // A long click opens the stop's arrivals even from page 1.
        list.getChildAt(0).performLongClick();
        idle(Duration.ofMillis(200));
        arrivals = activity.getSupportFragmentManager().findFragmentByTag("stops_smart_fragment");
        assertEquals(1001, arrivals.getArguments().getLong("stop_id"));

        list = openPanel(1, 1);
        // Moving row 0 below row 1 puts 1002 first, so deleting row 0 then leaves only 1001.
        drag(list, 0, 1);
        assertEquals(1002, repository.getFavStops().get(0).getStopId());
        click(list.getChildAt(0).findViewById(R.id.delete_button));
        List<FavStop> left = repository.getFavStops();
        assertEquals(1, left.size());
        assertEquals(1001, left.get(0).getStopId());
    }

    private void select(List<Long> routeIds) {
        // Passes a copy, so the caller's list is not handed to the application.
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(routeIds));
    }

    /**
     * Opens the home screen on a page with the favourites panel over it, on the given tab (or the
     * one it opens on, for -1), and returns that tab's list.
     */
    private RecyclerView openPanel(int page, int tab) {
        // The previous activity is destroyed first, so only one MainActivity is alive at a time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Intent intent = new Intent(CityBusApplication.getInstance(), MainActivity.class)
                .putExtra("page_id", page).putExtra("dialog", true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        View view = panel().getView();
        if (tab >= 0) {
            ((TabLayout) view.findViewById(R.id.tab_layout)).getTabAt(tab).select();
            idle();
        }
        // Page 0 of the pager is the routes tab; the loop returns the routes fragment's list when
        // it is current and otherwise the first child fragment of another type, or null if none
        // matches.
        int current = ((ViewPager) view.findViewById(R.id.view_pager)).getCurrentItem();
        for (Fragment fragment : panel().getChildFragmentManager().getFragments()) {
            if (fragment instanceof FavouriteRoutesFragment == (current == 0)) {
                return fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    private BaseFragment panel() {
        // The tag holds whichever panel is showing, the tabbed panel or the add dialog, so callers
        // check its type.
        return (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
    }

    private void saveSelectionAs(List<Long> routeIds, String name) {
        select(routeIds);
        openPanel(1, 0);
        click(panel().getView().findViewById(android.R.id.button3));
        AddFavouriteFragment add = (AddFavouriteFragment) panel();
        RecyclerView routes = add.getView().findViewById(R.id.routes_list);
        // The add dialog lists exactly the currently selected routes.
        assertEquals(routeIds.size(), routes.getAdapter().getItemCount());
        ((EditText) add.getView().findViewById(R.id.name)).setText(name);
        // button1 saves the set, after which the add dialog is no longer the panel.
        click(add.getView().findViewById(android.R.id.button1));
        assertFalse(panel() instanceof AddFavouriteFragment);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only the rows laid out on screen, in their on-screen order.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Holds a row by its drag handle and moves it down past another row. (Upwards the helper
     * scrolls at the list's top edge on every frame, which keeps the paused looper busy.)
     */
    private static void drag(RecyclerView list, int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
        // Starts from the centre of the handle horizontally and the centre of the row vertically.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
        // just past the other row's edge, where ItemTouchHelper swaps the two
        float targetY = y + list.getChildAt(to).getTop() - list.getChildAt(from).getTop() + 10;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten equal steps, each followed by 20 ms of looper time so the drag is seen moving
            // over time; step 5 is halfway.
            float stepY = y + (targetY - y) * step / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, stepY, 0));
            idle(Duration.ofMillis(20));
        }
        // The up comes 100 ms after the last move; a second of looper time lets the row settle and
        // the new order be stored.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, targetY, 0));
        idle(Duration.ofSeconds(1));
    }

    private static void click(View view) {
        view.performClick();
        // Runs the looper after the click, unlike performClick alone, so the result is visible
        // when the helper returns.
        idle();
    }

    private static void idle() {
        // Runs only tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration duration) {
        // Moves the looper clock by the given time, which delayed work such as animations needs.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
