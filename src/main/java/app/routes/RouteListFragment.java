/*
 * Shows the routes of one vehicle type in a RecyclerView and lets the user mark them as favorites.
 * newInstance stores the type in the arguments. onCreate takes the RoutesViewModel owned by the
 * parent fragment and reads that type's routes from it, so onCreate must run before onCreateView.
 * onCreateView builds the adapter and observes favoriteRouteIds and routeOrderMap to rebind rows.
 * Clicks flow into toggleFavorite, which edits the shared favorites list. With no routes, an empty
 * view is shown instead, and tapping it opens the app settings.
 */
package app.routes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.LayoutIds;
import common.ViewIds;

import dialogs.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;

import ads.DialogManager;
import ads.RouteClickListener;
import ads.UiUtils;

/**
 * The fragment with recycler view, each list corresponds to vehicle type.
 */
public class RouteListFragment extends Fragment {

    /**
     * Shared with the parent fragment.
     */
    private RoutesViewModel viewModel;
    /**
     * Starts as an empty list, so a fragment created without arguments shows the empty view.
     */
    private List<Route> routes = new ArrayList<>(0);

    /**
     * The type saved under "routes_type" is read back in onCreate; keyed arguments survive the
     * framework recreating the fragment.
     */
    public static RouteListFragment newInstance(int routesType) {
        RouteListFragment fragment = new RouteListFragment();
        Bundle args = new Bundle();
        args.putInt("routes_type", routesType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens this app's system details page, built from the package name. If no activity handles
     * that intent, it falls back to the general list of applications.
     */
    private void openAppSettings(View view) {
        try {
            Context appContext = CityBusApplication.getInstance();
            String packageName = appContext.getPackageName();
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
        } catch (ActivityNotFoundException exception) {
            // couldn't open app-settings, go to global ones
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // uses the view model of the parent fragment
        viewModel = new ViewModelProvider(getParentFragment()).get(RoutesViewModel.class);

        // Routes are read only here, so this fragment keeps the list it got at creation. Before
        // routes load, getRoutesOfType returns a new empty list.
        Bundle args = getArguments();
        if (args != null) routes = viewModel.getRoutesOfType(args.getInt("routes_type"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(LayoutIds.fragment_routes, container, false);
        RecyclerView recyclerView = fragmentView.findViewById(ViewIds.recycler_view);

        if (routes != null && !routes.isEmpty()) {
            // The adapter starts from the view model's current favorites; the observers below keep
            // it in sync afterwards.
            RouteRecyclerAdapter adapter = new RouteRecyclerAdapter(routes, viewModel.favoriteRouteIds.getValue(),
                new RouteClickListener() {
                    @Override
                    public void onItemClick(View rootView, int position) {
                        // The details button opens the dialog. Any other click in the row counts
                        // as a favorite toggle.
                        if (rootView.getId() == ViewIds.route_details_button) {
                            openRouteDetails(rootView, position);
                        } else {
                            // toggle checked, but not for checkbox itself
                            CheckBox checkBox;
                            // When the click came from the checkbox, the checkbox has already
                            // flipped its own state, so it is only read. A click elsewhere in the
                            // row flips it here.
                            boolean viewWasCheckBox = rootView.getId() == ViewIds.checkbox;
                            if (viewWasCheckBox) {
                                checkBox = (CheckBox) rootView;
                            } else {
                                checkBox = rootView.findViewById(ViewIds.checkbox);
                            }
                            if (!viewWasCheckBox) {
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                            // The checkbox state after the flip becomes the favorite flag.
                            // singleMode is false, so the selection is edited and published rather
                            // than replaced.
                            toggleFavorite(routes.get(position).getId(), checkBox.isChecked(), false);
                        }
                    }

                    @Override
                    public void onItemChosen(View rootView, int position) {
                        // A "chosen" row makes its route the whole selection, then returns to the
                        // previous screen.
                        toggleFavorite(routes.get(position).getId(), ((CheckBox) rootView).isChecked(), true);
                    }
                });
            recyclerView.setAdapter(adapter);

            // Both observers are bound to the view lifecycle, so they stop when the view is
            // destroyed and are added again on the next onCreateView.
            viewModel.favoriteRouteIds.observe(getViewLifecycleOwner(), routeIds -> updateSelection(adapter, routeIds));
            viewModel.routeOrderMap.observe(getViewLifecycleOwner(), orderMap -> refreshRouteOrder(adapter, orderMap));
            Context context = inflater.getContext();
            RecyclerView.LayoutManager layoutManager;

            // Screens 590 dp wide or more get a two-column grid; narrower screens get a single
            // column.
            if (UiUtils.getScreenWidthDp(context) >= 590) {
                layoutManager = new GridLayoutManager(context, 2);
            } else {
                layoutManager = new LinearLayoutManager(context);
            }

            ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);

            // The cast just before this works in both branches because GridLayoutManager is a
            // subclass of LinearLayoutManager.
            recyclerView.setLayoutManager(layoutManager);

        } else {
            // With no routes for this type, the list is hidden, and the empty view becomes a
            // shortcut to the app settings.
            recyclerView.setVisibility(View.GONE);
            View emptyView = fragmentView.findViewById(ViewIds.empty_view);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(this::openAppSettings);
        }

        return fragmentView;
    }

    @SuppressWarnings("unchecked")
    private void updateSelection(RouteRecyclerAdapter adapter, ArrayList newSelectedRouteIds) {
        // Works out which ids were added and which were removed. Example: old [1, 2] and new [2,
        // 3] give removed [1] and added [3], a total of 2, so the whole list is refreshed. Old [1]
        // and new [1, 5] give a total of 1, so only the row for route 5 is rebound.
        List oldSelectedRouteIds = adapter.getSelectedRouteIds();
        List removedRouteIds = new ArrayList(oldSelectedRouteIds);
        removedRouteIds.removeAll(newSelectedRouteIds);
        List addedRouteIds = new ArrayList(newSelectedRouteIds);
        addedRouteIds.removeAll(oldSelectedRouteIds);
        adapter.setSelectedRouteIds(newSelectedRouteIds);

        int updatesCount = addedRouteIds.size() + removedRouteIds.size();
        if (updatesCount == 1) {
            for (int i = 0; i < routes.size(); i++) {
                Route route = routes.get(i);
                if (route != null && (addedRouteIds.contains(route.getId()) || removedRouteIds.contains(route.getId()))) {
                    // With a payload, RecyclerView's default animator rebinds the existing holder
                    // instead of cross-fading to a new one.
                    adapter.notifyItemChanged(i, new Object()); // non-null payload
                }
            }
        } else if (updatesCount > 0) {
            // When more than one id changed, or several at once, a single full refresh replaces
            // the row-by-row updates.
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshRouteOrder(RouteRecyclerAdapter adapter, HashMap routeOrderMap) {
        // The counts were already written into the Route objects by applyRouteOrder before the map
        // was published. Only rows with a positive count are rebound, and a null map is ignored.
        if (routeOrderMap != null) {
            for (int i = 0; i < routes.size(); i++) {
                if (routes.get(i).getCount() > 0) adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *
     * @param singleMode if true, the selection is replaced by this route and the parent navigates back
     */
    public void toggleFavorite(long routeId, boolean favorite, boolean singleMode) {
        // Edits the view model's favorites list in place, not a copy.
        CityBusApplication context = CityBusApplication.getInstance();
        ArrayList<Long> favoriteRouteIds = viewModel.favoriteRouteIds.getValue();

        // In single mode the list holds only this route and is saved at once. LiveData is not set
        // here, so no observer fires before the navigation back.
        if (singleMode) {
            favoriteRouteIds.clear();
            favoriteRouteIds.add(routeId);
            context.saveSelectedRoutes(favoriteRouteIds);
            VehicleTypeTabsFragment parent = (VehicleTypeTabsFragment) getParentFragment();
            if (parent != null) parent.navigateBack();
        } else {
            // Boxing makes ArrayList.remove(Object) run, which removes by value rather than by
            // index.
            Long boxedRouteId = routeId;
            if (favorite) {
                favoriteRouteIds.add(boxedRouteId);
            } else {
                favoriteRouteIds.remove(boxedRouteId);
            }
            // Setting the same list object still notifies the observers, including updateSelection
            // here and updateTabBadges in the parent.
            viewModel.favoriteRouteIds.setValue(favoriteRouteIds);
        }
    }

    private void openRouteDetails(View v, int position) {
        // open the route details dialog
        Bundle args = BaseFragment.createArgs(v);
        // The dialog arguments begin from BaseFragment.createArgs(v) and then get the route id and
        // the neutral-button flag; showIfIdle receives them together with 70.
        args.putLong("route_id", routes.get(position).getId());
        args.putBoolean("show_neutral_button", true);
        DialogManager.getInstance().showIfIdle(70, args);
    }
}
