/*
 * Shows the routes found between an origin and a destination point and lets the user pick some of
 * them for display. onCreate copies the points and addresses from the arguments into a
 * fragment-scoped RouteSearchViewModel. When there is no saved state, it also asks the model to
 * resolve any missing address and starts the search, so a recreated fragment reuses the model's
 * data instead. onCreateView wires the views and observes the model's LiveData: names fill the
 * address fields and are saved to search history, the loading flag drives which of loader, empty
 * hint, list and FAB is visible, and results feed the adapter. Each journey's reversed flag serves
 * as its selection mark, which a FAB click sends to the activity and a long click toggles for all
 * journeys.
 */
package app.search;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.BaseFragment;
import core.LayoutIds;
import core.StringIds;
import core.ViewIds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ads.Analytics;
import ads.AppPreferences;
import ads.DialogManager;
import ads.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.Journey;
import ua.in.citybus.model.SearchItem;

import com.google.android.material.transition.MaterialElevationScale;

/**
 * Fragment for route results, observes events from {@link RouteSearchViewModel}
 */
public class SearchResultsFragment extends BaseFragment {

    /**
     * Obtained from ViewModelProvider with this fragment as owner, so it outlives view recreation
     * and configuration changes, while fab and adapter are rebuilt with every new view.
     */
    private RouteSearchViewModel viewModel;

    /**
     * Reassigned on each onCreateView; the scroll listener, the visibility code and the showcase
     * all read this field, so they act on the current view's button.
     */
    private FloatingActionButton fab;
    /**
     * Set in setupRecycler; toggleSelectAll calls notifyDataSetChanged on it, so it must only run
     * after onCreateView.
     */
    private RouteAdapter adapter;

    /**
     * Called by LiveData when the origin display name changes.
     */
    private void applyOriginAddress(TextView from, String name) {
        // A null or empty name is ignored, so the field keeps its previous text and no history
        // entry is written for an address that is not yet resolved.
        if (name == null || name.isEmpty()) {
            return;
        }

        from.setText(name);

        // The point is read from the model when the name arrives; if it is still null the name is
        // shown but not saved to history.
        LatLng point = viewModel.fromPoint.getValue();
        if (point != null) {
            CityBusApplication.getCityRepository().saveSearchItem(new SearchItem(point, name, SearchItem.TYPE_A));
        }
    }

    /**
     * Called by LiveData when the destination display name changes.
     */
    private void applyDestinationAddress(TextView to, String name) {
        if (name == null || name.isEmpty()) {
            return;
        }

        to.setText(name);

        LatLng point = viewModel.toPoint.getValue();
        if (point != null) {
            CityBusApplication.getCityRepository().saveSearchItem(new SearchItem(point, name, SearchItem.TYPE_B));

            // History is trimmed to the preference size only after a destination save, never after
            // an origin save.
            CityBusApplication.getCityRepository().trimSearchHistory(
                    AppPreferences.getSearchHistorySize());
        }
    }

    /**
     * Toggles visibility of the results container and the "no routes" hint
     * based on loading state, and triggers the FAB show/hide animation.
     */
    private void updateResultsVisibility(View loaderContainer,
                                         ViewGroup noRoutesText,
                                         RecyclerView results,
                                         Boolean loading) {
        List<Journey> routes = viewModel.routesResult.getValue();
        boolean isSearchFinished = loading;
        boolean isRoutesFound = routes != null && !routes.isEmpty();

        loaderContainer.setVisibility(isSearchFinished ? View.GONE : View.VISIBLE);
        noRoutesText.setVisibility(!isRoutesFound && isSearchFinished
                ? View.VISIBLE : View.GONE);
        results.setVisibility(isRoutesFound ? View.VISIBLE : View.GONE);

        if (isRoutesFound) {
            // A circular reveal can't start on a view that is not attached, so a detached fab
            // falls back to fab.show().
            if (fab.isAttachedToWindow()) {
                // The button is made visible before the reveal starts, because a reveal on a
                // hidden view would show nothing.
                fab.setVisibility(View.VISIBLE);

                // The cast binds before the division, e.g. a 56 by 56 pixel button gives hypot
                // 79.19, cast to 79 and halved to 39, the radius that covers the button from its
                // centre (cx, cy).
                int finalRadius = (int) Math.hypot(fab.getWidth(), fab.getHeight()) / 2;
                int cx = fab.getWidth() / 2;
                int cy = fab.getHeight() / 2;

                Animator animator = ViewAnimationUtils
                        .createCircularReveal(fab, cx, cy, 0, finalRadius);
                animator.setDuration(600);
                animator.start();
            } else {
                fab.show();
            }
        } else {
            // Any null or empty result hides the button, since there is nothing to select.
            fab.hide();
        }
    }

    /**
     * Called by LiveData when the routes result list changes.
     */
    private static void updateAdapter(RecyclerView recycler, List<Journey> routes) {
        // Uses the adapter attached to the given list rather than the field; a list without an
        // adapter is left unchanged.
        RouteAdapter adapter = (RouteAdapter) recycler.getAdapter();
        if (adapter != null) adapter.setRoutes(routes);
    }

    private void logSearchAnalytics(LatLng fromPoint,
                                    LatLng toPoint) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        Bundle params = new Bundle();
        params.putString("search_term", null);
        // Locale.US keeps a dot as the decimal separator on any device locale, and %f prints six
        // decimals, e.g. 50.4501 and 30.5234 become "50.450100,30.523400".
        params.putString("origin", String.format(Locale.US,
                "%f,%f", fromPoint.latitude, fromPoint.longitude));
        params.putString("destination", String.format(Locale.US,
                "%f,%f", toPoint.latitude, toPoint.longitude));
        analytics.logEvent("search", params);
    }

    /**
     * Trigger the FAB show showcase on the activity when needed.
     */
    private void applyFabState() {
        // Returns while the fragment is detached; otherwise the activity is cast to MainActivity,
        // so the fragment must be hosted there.
        if (getActivity() == null) {
            return;
        }

        ShowcaseTutorial showcaseHelper = ((MainActivity) getActivity()).getShowcaseHelper();
        if (showcaseHelper.shouldShowSearchList()) {
            // The showcase is anchored to fab, so this must run after fab has been looked up in
            // onCreateView.
            showcaseHelper.showSearchListShowcase(fab);
        }
    }

    private void setupRecycler(RecyclerView results) {

        RecyclerView.LayoutManager layoutManager;
        // Screens at least 590dp wide get a two-column grid, e.g. a 600dp tablet, while a 411dp
        // phone gets a single column.
        if (UiUtils.getScreenWidthDp(getContext()) >= 590) {
            layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }


        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        results.setLayoutManager(layoutManager);

        // The adapter starts with whatever result the model holds now, which may be null before
        // the search ends; later results arrive through the routesResult observer.
        adapter = new RouteAdapter(viewModel.routesResult.getValue(),
                this::onRouteItemClicked);
        results.setAdapter(adapter);

        // A positive dy (scrolling down) hides the button and a negative dy (scrolling up) shows
        // it again.
        results.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The isShown checks keep repeated scroll events from calling hide() or show() again.
                if (dy > 0 && fab.isShown()) {
                    fab.hide();
                } else if (dy < 0 && !fab.isShown()) {
                    fab.show();
                }
            }
        });

    }

    // Click handlers

    private void onRouteItemClicked(View v, int pos, Journey route) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Skips the click when the fragment is detached or its state is already saved, because
        // showing a dialog fragment then would throw an IllegalStateException.
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }

        if (id == ViewIds.first_route_info || id == ViewIds.first_route_details || id == ViewIds.second_route_info) {
            Bundle args = dialogs.BaseFragment.createArgs(v);
            // The second info button opens the dialog for the transfer leg (route B); the other
            // two info buttons use route A.
            args.putLong("route_id", (id == ViewIds.second_route_info ? route.getRouteB() : route.getRouteA()).getId());
            DialogManager.getInstance().showIfIdle(70, args);
        } else if (id == ViewIds.route_checkbox) {
            // The checkbox state is stored in the journey's reversed flag, which
            // showSelectedRoutes and toggleSelectAll read as the selection mark.
            route.setReversed(((CheckBox) v).isChecked());
        } else {
            // Any other clicked view opens the map dialog with the journey and both search points.
            RoutesMapDialog mapDialog = new RoutesMapDialog();
            Bundle args = dialogs.BaseFragment.createArgs(v);
            args.putParcelable("route_found", route);
            args.putParcelable("position_a", viewModel.fromPoint.getValue());
            args.putParcelable("position_b", viewModel.toPoint.getValue());

            mapDialog.setArguments(args);
            mapDialog.show(getParentFragmentManager(), "routes_map_dialog");
        }
    }

    private void onFabClicked(View v) {
        showSelectedRoutes();
    }

    private boolean onFabLongClicked(View v) {
        // Returning the toggle result consumes the long click only when a result list exists.
        return toggleSelectAll();
    }

    private void onClearClicked(View v) {
        // Popping the back stack after the state is saved would throw, so the clear button does
        // nothing then.
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }

        getParentFragmentManager().popBackStack();
    }


    // Lifecycle

    @Override
    public int getPageIndex() {
        return 4;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();
        // Elevation-scale transitions are set only when no search-list showcase is due, or when
        // the activity or its helper is missing.
        if (activity == null || activity.getShowcaseHelper() == null
                || !activity.getShowcaseHelper().shouldShowSearchList()) {
            setEnterTransition(new MaterialElevationScale(true));
            setExitTransition(new MaterialElevationScale(false));
        }

        viewModel = new ViewModelProvider(this).get(RouteSearchViewModel.class);

        // On recreation the model already holds the points, names and results, so the search is
        // not repeated.
        if (savedInstanceState == null) {
            // Fresh instance: read the positions and addresses from the arguments
            Bundle args = getArguments();

            // Requires an arguments bundle carrying both points under these keys.
            LatLng fromPoint = args.getParcelable("position_a");
            LatLng toPoint = args.getParcelable("position_b");

            viewModel.fromPoint.setValue(fromPoint);
            viewModel.toPoint.setValue(toPoint);

            String fromText = args.getString("address_a");
            String toText = args.getString("address_b");

            if (TextUtils.isEmpty(fromText)) {
                // A missing address is resolved by the model from its point, with 0 marking the
                // origin and 1 the destination.
                viewModel.resolveStop(fromPoint, 0);
            } else {
                viewModel.fromName.setValue(fromText);
            }
            if (TextUtils.isEmpty(toText)) {
                viewModel.resolveStop(toPoint, 1);
            } else {
                viewModel.toName.setValue(toText);
            }

            // Log the search and start it only on a fresh creation
            logSearchAnalytics(fromPoint, toPoint);
            viewModel.search();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Logged each time a view is created, including after recreation.
        Analytics.logScreen(getContext(), "search_results");

        View view = inflater.inflate(LayoutIds.fragment_search_results, container, false);

        TextView from = view.findViewById(ViewIds.address_from); //origin address
        TextView to = view.findViewById(ViewIds.address_to); //destination address
        View loaderContainer = view.findViewById(ViewIds.loader_container);
        ViewGroup noRoutesText = view.findViewById(ViewIds.no_routes);
        fab = view.findViewById(ViewIds.fab);

        fab.setOnClickListener(this::onFabClicked);
        fab.setOnLongClickListener(this::onFabLongClicked);

        RecyclerView results = view.findViewById(ViewIds.results_list);
        setupRecycler(results);

        Button clearSearchResult = view.findViewById(ViewIds.clear_button);
        clearSearchResult.setOnClickListener(this::onClearClicked);

        // The observers are tied to the view's lifecycle, so they end with this view; LiveData
        // hands each new observer the latest value, so a rebuilt view gets the current names,
        // loading state and results at once.
        viewModel.fromName.observe(getViewLifecycleOwner(),
                name -> applyOriginAddress(from, name));
        viewModel.toName.observe(getViewLifecycleOwner(),
                name -> applyDestinationAddress(to, name));
        viewModel.loading.observe(getViewLifecycleOwner(),
                loading -> updateResultsVisibility(loaderContainer, noRoutesText, results, loading));
        viewModel.routesResult.observe(getViewLifecycleOwner(),
                routes -> updateAdapter(results, routes));

        // Runs after fab is assigned, since the showcase targets it.
        applyFabState();

        return view;
    }

    /**
     * Saves the ids of the checked routes and shows them on page 1 of the main activity.
     */
    public void showSelectedRoutes() {
        // A LinkedHashSet drops repeated ids and keeps the order in which they were first seen,
        // e.g. journeys 12 then 7 and 12 then 9 give [12, 7, 9].
        Set<Long> selected = new LinkedHashSet<>();

        List<Journey> mRoutes = viewModel.routesResult.getValue();
        if (mRoutes == null) {
            return;
        }

        for (Journey route : mRoutes) {
            // Only journeys whose reversed flag is set count as selected, and route B is added
            // only for transfer journeys.
            if (route.isReversed()) {
                selected.add(route.getRouteA().getId());

                if (route.isTransfer()) {
                    selected.add(route.getRouteB().getId());
                }
            }
        }

        if (!selected.isEmpty()) {
            CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(selected));

            if (getActivity() != null) {
                ((MainActivity) getActivity()).showPage(1);
            }
        } else {
            // With nothing selected the page stays unchanged and a toast reports it.
            UiUtils.showToast(getContext(), getString(StringIds.no_selected_routes),
                    0);
        }
    }

    /**
     * Checks all routes if any of them is unchecked, otherwise unchecks all.
     */
    @SuppressLint("NotifyDataSetChanged")
    public boolean toggleSelectAll() {
        List<Journey> mRoutes = viewModel.routesResult.getValue();
        if (mRoutes == null) {
            return false;
        }

        // toCheck becomes true if any journey is unselected, e.g. [selected, unselected] selects
        // both, while [selected, selected] clears both; an empty list leaves toCheck false,
        // changes nothing and still returns true.
        boolean toCheck = false;
        for (Journey route : mRoutes) {
            if (!route.isReversed()) {
                toCheck = true;
                break;
            }
        }

        for (int i = 0; i < mRoutes.size(); i++) {
            Journey route = mRoutes.get(i);
            // Only journeys whose flag differs from the target are changed.
            if (route.isReversed() != toCheck) {
                route.setReversed(toCheck);
            }
        }
        // A full refresh is used because any number of rows may have flipped.
        adapter.notifyDataSetChanged();

        return true;
    }

}
