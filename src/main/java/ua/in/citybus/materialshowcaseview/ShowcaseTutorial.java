/*
 * Runs a step-by-step onboarding overlay across several screens and stores each step's progress in
 * a private SharedPreferences file. Each show method builds a ShowcaseQueue with only the steps
 * whose "status_<id>" value is still 0, then starts it. A "status_skip" value of -1 makes every
 * show and should method bail out. Dismiss listeners move the UI to where the tutorial continues,
 * by switching MainActivity pages, writing MapViewModel live data or calling into the owning
 * fragment. Skipping everything, or dismissing the closing "skip" step, schedules finishTutorial
 * on a 250 ms RxJava timer, which resumes the DialogManager and notifies the listener.
 */
package ua.in.citybus.materialshowcaseview;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import j5.StringIds;

import java.util.concurrent.TimeUnit;

import app.search.SearchFragment;

import app.stops.StopsFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.model.Stop;

import app.state.MapViewModel;
import app.state.TrackingFragment;

import ads.AppPreferences;
import ads.DialogManager;
import ads.UiUtils;

/**
 * One instance serves one activity. Callers can use the should methods to ask whether a screen
 * still has a pending step before gathering views for the matching show method.
 */
public class ShowcaseTutorial {

    /**
     * openTab and showMainTab also cast this to MainActivity, so those paths require the activity
     * passed in to be a MainActivity.
     */
    private final FragmentActivity activity;

    /**
     * May be null; finishTutorial checks it before calling it.
     */
    private final TutorialFinishedListener finishListener;

    /**
     * Screen density used to turn dp offsets into pixels. For example, 4 dp at density 2.75 gives
     * 11.0, which the int cast truncates to 11 px.
     */
    private final float density;

    /**
     * Holds the 250 ms finish timers so that dismissShowcases can cancel them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The same file that getPrefs returns, fetched once here; the static helpers fetch it again
     * themselves.
     */
    private final SharedPreferences prefs;

    public ShowcaseTutorial(FragmentActivity context, TutorialFinishedListener callback) {
        activity = context;
        density = UiUtils.getDensity(activity);
        prefs = getPrefs();
        finishListener = callback;
    }

    /**
     * Uses the application instance rather than the activity, so the static helpers can reach the
     * file without a ShowcaseTutorial instance.
     */
    public static SharedPreferences getPrefs() {
        return CityBusApplication.getInstance().getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    /**
     * True once "status_skip" holds -1, which setAllStatuses(false) writes. A missing key reads as
     * 0 and counts as not skipped.
     */
    public static boolean isSkipped() {
        return getPrefs().getInt("status_skip", 0) == -1;
    }

    /**
     * Queues an entry on the DialogManager singleton, lifts its suspension and resumes it, then
     * tells the listener the tutorial is over. It is only reached through the timer callbacks,
     * which deliver on the main thread.
     */
    private void finishTutorial() {
        DialogManager dm = DialogManager.getInstance();
        dm.enqueue(80, null, 2);
        dm.setSuspended(false);
        dm.onResume();
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }

    /**
     * The timer emits a single 0L, and the value is ignored.
     */
    private void onDelayElapsed(Long x) {
        finishTutorial();
    }

    /**
     * Skip handler of the "tracking_start" step. It persists -1 for every id, including "skip",
     * before cancelling the rest of the queue and removing this view, so no later screen shows a
     * step either.
     */
    private void onSkipClicked(ShowcaseQueue sq, ShowcaseView view,
                               MapViewModel mapModel, View v) {

        skipAllTutorials();
        sq.cancel();
        view.hide();
        view.detach();
        // All ViewModelProvider(fragment) calls with the same fragment return the same
        // MapViewModel, so this reverts the sheetExpanded value set while building the
        // "tracking_info" showcase.
        mapModel.sheetExpanded.setValue(false);

        FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent(
                "tutorial_skipped", null);

        // Waits 250 ms on the computation scheduler and delivers on the main thread, so
        // finishTutorial touches the DialogManager and the listener from the UI thread. The
        // subscription is kept so dismissShowcases can cancel it.
        disposables.add(Observable.timer(250, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> onDelayElapsed(x)));
    }

    /**
     * Skip handler of the "tracking_map" step. Unlike onSkipClicked, it marks only the six
     * tracking ids as done and leaves "status_skip" untouched, so the routes, search, stops and
     * errors steps still run later. It also schedules no finishTutorial.
     */
    private void onTrackingMapSkipClicked(ShowcaseQueue sq, ShowcaseView view, View v) {
        sq.cancel();
        view.detach();
        view.hide();
        String tutorials[] = {"tracking_start", "tracking_map", "tracking_info",
                "tracking_routes_list", "tracking_stop_smart",
                "tracking_menu_button"};
        setStatuses(tutorials, -1, prefs);
        showMainTab();
    }

    /**
     * Switches MainActivity to the given page. If the activity is being recreated or is finishing,
     * the switch is dropped.
     */
    private void openTab(int index) {
        if (!activity.isChangingConfigurations()
                && !activity.isFinishing()) {
            ((MainActivity) activity).showPage(index);
        }
    }

    /**
     * Uses the same guard as openTab, then closes the drawer and shows page 2.
     */
    private void showMainTab() {
        if (!activity.isChangingConfigurations()
                && !activity.isFinishing()) {
            ((MainActivity) activity).setDrawerOpen(false);
            ((MainActivity) activity).showPage(2);
        }
    }

    /**
     * Writes one value to every listed id, "skip" included. Passing true resets them all to 0 so
     * the whole tutorial runs again; passing false marks them all -1.
     */
    public static void setAllStatuses(boolean resetSkip) {
        String tutorials[] = {"skip", "tracking_start", "tracking_map", "tracking_routes_list",
                "tracking_menu_button", "tracking_stop_smart", "tracking_info",
                "routes", "search_start", "search_list_start", "stops",
                "stops_smart", "errors"};
        int value = resetSkip ? 0 : -1;
        setStatuses(tutorials, value, getPrefs());
    }

    /**
     * All puts go through one editor and one apply, so the statuses are written together and
     * asynchronously.
     */
    private static void setStatuses(String[] tutorials, int value, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String s : tutorials) {
            editor.putInt("status_" + s, value);
        }
        editor.apply();
    }

    /**
     * Besides writing the statuses, clears the tutorial flag in AppPreferences.
     */
    private static void skipAllTutorials() {
        setAllStatuses(false);
        AppPreferences.setTutorial(false);
    }

    // status 0 means the showcase has not been shown yet, -1 means shown or skipped
    private boolean isPending(String tutorialId) {
        // An id that was never written reads as 0 and so counts as pending.
        return prefs.getInt("status_" + tutorialId, 0) == 0;
    }

    /**
     * Builds up to six map-screen steps, each added only if still pending, in the order start,
     * map, info, routes list, smart stop, menu button. Several steps change MapViewModel live data
     * while the queue is being built, not when the step appears.
     */
    public void showMapSteps(TrackingFragment fragment, View menuView, View optionsButton,
                                      View infoButton, ViewGroup smartPromo) {

        if (isSkipped()) {
            return;
        }

        // Horizontal offsets in px. App style 1 uses the wider 20 dp value, so at density 3 transX
        // is 60 px versus 12 px otherwise.
        final int TRANS_X = (int) (4 * density);
        final int TRANS_X_NOSHOWCASE = (int) (20 * density);
        int transX = AppPreferences.getAppStyle() == 1
                ? TRANS_X_NOSHOWCASE : TRANS_X;
        final int TRANS_X_ACTIONBAR = (int) (12 * density);

        // A fresh queue is made on each call, and steps already done are not added to it.
        final ShowcaseQueue sq = new ShowcaseQueue(activity);

        if (isPending("tracking_start")) {

            MapViewModel mapModel = new ViewModelProvider(fragment).get(MapViewModel.class);
            ShowcaseView view = new ShowcaseView.ShowcaseViewBuilder(activity).withoutTarget()
                    .setTitleText(StringIds.trackingStartTitle)
                    .setContentText(StringIds.trackingStartContent)
                    .setDismissText(StringIds.trackingStartDismiss)
                    .setSkipText(StringIds.trackingStartSkip)
                    .setShowcaseId("tracking_start").build();
            view.setSkipListener(v -> onSkipClicked(sq, view, mapModel, v));
            sq.addShowcase(view);
        }

        if (isPending("tracking_map")) {

            // Built without a target. Its skip listener ends only the tracking steps, not the
            // whole tutorial.
            ShowcaseView view = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .withoutTarget().setTitleText(StringIds.trackingMapTitle).setContentText(StringIds.trackingMapContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setSkipText(StringIds.trackingMapSkip)
                    .setShowcaseId("tracking_map")
                    .build();
            sq.addShowcase(view);
            view.setSkipListener(v -> onTrackingMapSkipClicked(sq, view, v));
        }

        if (isPending("tracking_info")) {

            MapViewModel mapModel = new ViewModelProvider(fragment).get(MapViewModel.class);
            // Expands the sheet as soon as this step is queued. onDismissed or onSkipClicked set
            // it back to false.
            mapModel.sheetExpanded.setValue(true);
            // Uses transX on both offset axes and a 12 dp vertical offset, which is 36 px at
            // density 3.
            ShowcaseView traffic = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setOffset(transX, transX)
                    .setVerticalOffset(TRANS_X_ACTIONBAR)
                    .setTarget(infoButton)
                    .setTitleText(StringIds.trackingInfoTitle)
                    .setContentText(StringIds.trackingInfoContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setShowcaseId("tracking_info")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            // If the activity is rotating or finishing, sheetExpanded is left set to
                            // true.
                            if (!activity.isChangingConfigurations()
                                    && !activity.isFinishing()) {
                                mapModel.sheetExpanded.setValue(false);
                            }
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            sq.addShowcase(traffic);
        }

        if (isPending("tracking_routes_list")) {

            MapViewModel mapModel = new ViewModelProvider(fragment).get(MapViewModel.class);
            // Sets controlsVisible to true while the queue is built; nothing in this class sets it
            // back to false.
            mapModel.controlsVisible.setValue(true);
            ShowcaseView routes = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setOffset(TRANS_X, TRANS_X)
                    .setTarget(optionsButton)
                    .setTitleText(StringIds.trackingRoutesListTitle)
                    .setContentText(StringIds.trackingRoutesListContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setShowcaseId("tracking_routes_list")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            // On dismiss, selects the stop closest to the current city's centre.
                            // The later "tracking_stop_smart" step clears this selection when it
                            // is dismissed. This listener runs without the rotation or finishing
                            // check that most others use.
                            Stop spot = CityBusApplication.getCityRepository().getClosestStop(
                                    CityBusApplication.getCurrentCity().getCenter());
                            mapModel.selectedStopLive.setValue(spot);
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            sq.addShowcase(routes);
        }

        if (isPending("tracking_stop_smart")) {

            MapViewModel mapModel = new ViewModelProvider(fragment).get(MapViewModel.class);
            // Targets smartPromo with a zero vertical offset.
            ShowcaseView smartStopTut = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setOffset(transX, transX)
                    .setTarget(smartPromo)
                    .setTitleText(StringIds.trackingStopSmartTitle)
                    .setContentText(StringIds.trackingStopSmartContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setVerticalOffset(0)
                    .setShowcaseId("tracking_stop_smart")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            if (!activity.isChangingConfigurations()
                                    && !activity.isFinishing()) {
                                // Clears the stop picked by the routes-list step. The clear is
                                // skipped while the activity is being recreated or finishing, so
                                // the selection survives that.
                                mapModel.selectedStopLive.setValue(null);
                            }
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            sq.addShowcase(smartStopTut);
        }

        if (isPending("tracking_menu_button")) {

            MapViewModel mapModel = new ViewModelProvider(fragment).get(MapViewModel.class);
            // A second write of controlsVisible. If the routes-list step is already done, this is
            // the write that shows the controls.
            mapModel.controlsVisible.setValue(true);
            // Uses the menu-button style and a 68 dp vertical offset, which is 204 px at density
            // 3.
            ShowcaseView routesButton = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setTarget(menuView)
                    .setTitleText(StringIds.trackingMenuButtonTitle)
                    .setContentText(StringIds.trackingMenuButtonContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setVerticalOffset((int) (68 * density))
                    .setMenuButtonStyle()
                    .setShowcaseId("tracking_menu_button")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            // Last map step: its dismissal returns to page 2 with the drawer
                            // closed.
                            showMainTab();
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            sq.addShowcase(routesButton);
        }

        // The queue starts only after every pending step has been added.
        sq.start();
    }

    /**
     * Second stage of the map tutorial: an optional "errors" step, then the closing "skip" step.
     * The "skip" step is queued on every call that isSkipped does not block, whatever its own
     * status.
     */
    public void showHint(TrackingFragment fragment, View menuView) {

        if (isSkipped()) {
            return;
        }

        // With style 1, the offset widens to 40 dp here, double the value used for the map steps.
        final int TRANS_X = (int) (4 * density);
        final int TRANS_X_NOSHOWCASE = (int) (40 * density);
        int transX = AppPreferences.getAppStyle() == 1
                ? TRANS_X_NOSHOWCASE : TRANS_X;
        final int TRANS_X_NOERRORS = (int) (8 * density);

        final ShowcaseQueue sq = new ShowcaseQueue(activity);

        if (isPending("errors")) {

            MapViewModel mapModel = new ViewModelProvider(fragment).get(MapViewModel.class);
            // Sets isEmpty to true while building. It is cleared on dismiss unless the activity is
            // being recreated or finishing.
            mapModel.isEmpty.setValue(true);
            ShowcaseView errors = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setTarget(menuView)
                    .setOffset(transX, transX)
                    .setVerticalOffset(TRANS_X_NOERRORS)
                    .setTitleText(StringIds.errorsTitle)
                    .setContentText(StringIds.errorsContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setShowcaseId("errors")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            if (!activity.isChangingConfigurations()
                                    && !activity.isFinishing()) {
                                mapModel.isEmpty.setValue(false);
                            }
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            sq.addShowcase(errors);
        }

        // The closing step; dismissing it is the normal end of the tutorial.
        ShowcaseView lastTut = new ShowcaseView.ShowcaseViewBuilder(activity)
                .withoutTarget().setTitleText(StringIds.skipTitle).setContentText(StringIds.skipContent)
                .setDismissText(StringIds.skipDismiss)
                .setShowcaseId("skip")
                .setListener(new ShowcaseListener() {

                    // Shadows the outer onDelayElapsed; both only call finishTutorial.
                    private void onDelayElapsed(Long x) {
                        finishTutorial();
                    }

                    @Override
                    public void onDismissed(ShowcaseView view) {
                        // During rotation or finishing, nothing is recorded and no timer starts,
                        // so finishTutorial does not run from this dismissal.
                        if (!activity.isChangingConfigurations()
                                && !activity.isFinishing()) {
                            AppPreferences.setTutorial(false);
                            FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                                    .logEvent("tutorial_finished", null);
                            // The same 250 ms computation-to-main-thread timer as onSkipClicked,
                            // also kept in disposables.
                            disposables.add(Observable.timer(250, TimeUnit.MILLISECONDS)
                                    .subscribeOn(Schedulers.computation())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(x -> onDelayElapsed(x)));
                        }
                    }

                    @Override
                    public void onDisplayed(ShowcaseView view) {

                    }
                })
                .build();
        sq.addShowcase(lastTut);

        sq.start();
    }

    /**
     * True only while the tutorial is not skipped and "routes" is still 0, the same conditions
     * showRoutesShowcase checks.
     */
    public boolean shouldShowRoutes() {
        return !isSkipped() && isPending("routes");
    }

    /**
     * One step that targets the routes menu with a vertical offset of -4 dp, which is -8 px at
     * density 2. Dismissing it opens page 3.
     */
    public void showRoutesShowcase(View menuView) {

        if (isSkipped()) {
            return;
        }

        final int TRANS_X = (int) (4 * density);
        final int TRANS_X_NOSHOWCASE = (int) (16 * density);
        int transX = AppPreferences.getAppStyle() == 1
                ? TRANS_X_NOSHOWCASE : TRANS_X;
        final int TRANS_X_ROUTES = (int) (-4 * density);

        final ShowcaseQueue sq = new ShowcaseQueue(activity);

        if (isPending("routes")) {
            ShowcaseView routesMenu = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setTarget(menuView)
                    .setOffset(transX, transX)
                    .setVerticalOffset(TRANS_X_ROUTES)
                    .setTitleText(StringIds.routesTitle)
                    .setContentText(StringIds.routesContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setShowcaseId("routes")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            openTab(3);
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            // This step is shown directly with show(activity) rather than added to sq.
            routesMenu.show(activity);
        }

        sq.start();
    }

    /**
     * Pending check for the "search_list_start" step.
     */
    public boolean shouldShowSearchList() {
        return !isSkipped() && isPending("search_list_start");
    }

    /**
     * Pending check for the "search_start" step.
     */
    public boolean shouldShowSearchStart() {
        return !isSkipped() && isPending("search_start");
    }

    /**
     * Targets the routes list button with a vertical offset of minus 6 dp, which is -12 px at
     * density 2. Dismissing it opens page 5.
     */
    public void showSearchListShowcase(View routesListButton) {

        if (isSkipped()) {
            return;
        }

        final int TRANS_X = (int) (6 * density);

        final ShowcaseQueue sq = new ShowcaseQueue(activity);

        if (isPending("search_list_start")) {
            ShowcaseView searchStart = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setTarget(routesListButton)
                    .setVerticalOffset(-TRANS_X)
                    .setTitleText(StringIds.searchListStartTitle)
                    .setContentText(StringIds.searchListStartContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setShowcaseId("search_list_start")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            openTab(5);
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            sq.addShowcase(searchStart);
        }

        sq.start();
    }

    /**
     * Targets the start-search button in search-button style. Dismissing it opens the fragment's
     * routes list unless the activity is being recreated or finishing.
     */
    public void showSearchStartShowcase(View startSearchButton, SearchFragment fragment) {

        if (isSkipped()) {
            return;
        }

        final int TIME_TRANS_X = (int) (4 * density);
        final int TIME_TRANS_X_NOSHOWCASE = (int) (16 * density);
        int time_trans_x = AppPreferences.getAppStyle() == 1
                ? TIME_TRANS_X_NOSHOWCASE : TIME_TRANS_X;
        // Negative vertical offset, which is -12 px at density 3.
        final int TIME_TRANS_X_ABOVE = (int) (-4 * density);

        final ShowcaseQueue sq = new ShowcaseQueue(activity);

        if (isPending("search_start")) {
            ShowcaseView searchStart = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setTarget(startSearchButton)
                    .setSearchButtonStyle()
                    .setOffset(time_trans_x, time_trans_x)
                    .setVerticalOffset(TIME_TRANS_X_ABOVE)
                    .setTitleText(StringIds.searchStartTitle)
                    .setContentText(StringIds.searchStartContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setShowcaseId("search_start")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            if (!activity.isChangingConfigurations()
                                    && !activity.isFinishing()) {
                                fragment.openRoutesList();
                            }
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            sq.addShowcase(searchStart);
        }

        sq.start();
    }

    /**
     * Pending check for the "stops" step.
     */
    public boolean shouldShowStops() {
        return !isSkipped() && isPending("stops");
    }

    /**
     * Targets the stops header. Dismissing it opens the stop screen for the stop nearest the
     * current city's centre.
     */
    public void showStopsShowcase(ViewGroup stopsHeader, StopsFragment fragment) {

        if (isSkipped()) {
            return;
        }

        final ShowcaseQueue sq = new ShowcaseQueue(activity);

        final int TRANS_X = (int) (4 * density);
        final int TRANS_X_NOSHOWCASE = (int) (16 * density);
        // A -4 dp vertical offset, which is -6 px at density 1.5.
        final int TRANS_X_BELOW = (int) (-4 * density);
        int transX = AppPreferences.getAppStyle() == 1
                ? TRANS_X_NOSHOWCASE : TRANS_X;

        if (isPending("stops")) {
            ShowcaseView mewStops = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setTarget(stopsHeader)
                    .setOffset(transX, transX)
                    .setVerticalOffset(TRANS_X_BELOW)
                    .setTitleText(StringIds.stopsTitle)
                    .setContentText(StringIds.stopsContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setShowcaseId("stops")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            if (!activity.isChangingConfigurations()
                                    && !activity.isFinishing()) {
                                Stop spot = CityBusApplication.getCityRepository().getClosestStop(
                                        CityBusApplication.getCurrentCity().getCenter());
                                // Guarded like the other listeners, so showStopFragment is not
                                // called while the activity is being recreated or finishing.
                                fragment.showStopFragment(spot.getId());
                            }
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            sq.addShowcase(mewStops);
        }

        sq.start();
    }

    /**
     * Targets the smart promo with a 128 dp vertical offset, which is 384 px at density 3.
     * Dismissing it opens page 1.
     */
    public void showStopsSmartShowcase(ViewGroup smartPromo) {

        if (isSkipped()) {
            return;
        }

        final int TRANS_X = (int) (4 * density);

        final ShowcaseQueue sq = new ShowcaseQueue(activity);

        if (isPending("stops_smart")) {
            ShowcaseView stopsSmartStopTut = new ShowcaseView.ShowcaseViewBuilder(activity)
                    .setTarget(smartPromo)
                    .setOffset(TRANS_X, TRANS_X)
                    .setVerticalOffset((int) (128 * density))
                    .setTitleText(StringIds.stopsSmartTitle)
                    .setContentText(StringIds.stopsSmartContent)
                    .setDismissText(StringIds.tutorialDismiss)
                    .setShowcaseId("stops_smart")
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView view) {
                            openTab(1);
                        }

                        @Override
                        public void onDisplayed(ShowcaseView view) {

                        }
                    })
                    .build();
            sq.addShowcase(stopsSmartStopTut);
        }

        sq.start();
    }

    /**
     * Pending check for the "stops_smart" step.
     */
    public boolean shouldShowStopsSmart() {
        return !isSkipped() && isPending("stops_smart");
    }

    /**
     * Checks only "tracking_menu_button", the last map step. It stays true until that step is
     * marked done, even when earlier map steps are already done.
     */
    public boolean hasPendingMapSteps() {
        return !isSkipped() && isPending("tracking_menu_button");
    }

    /**
     * Only cancels pending finish timers; it does not hide showcases. A disposed
     * CompositeDisposable disposes anything added later, so this instance can no longer run
     * finishTutorial afterwards.
     */
    public void dismissShowcases() {
        disposables.dispose();
    }

    /**
     * Called from finishTutorial on the main thread, about 250 ms after the tutorial is skipped or
     * its closing step is dismissed.
     */
    public interface TutorialFinishedListener {
        void onFinished();
    }
}
