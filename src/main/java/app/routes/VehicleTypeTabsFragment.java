/*
 * Hosts the tabs, the pager of route lists and the filter buttons, and owns the RoutesViewModel
 * that the child RouteListFragments reach through getParentFragment. onCreate must create the view
 * model before onCreateView uses it. The pager is built only after routesLoaded reports true. From
 * then on, each favorites change updates the per-type tab badges. The buttons select all or none
 * for the current type, show page 3, or save the selection and pop the back stack.
 */
package app.routes;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.core.math.MathUtils;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.badge.BadgeDrawable;

import common.BaseFragment;
import common.LayoutIds;
import common.StringIds;
import common.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.Route;

import ads.Analytics;
import ads.UiUtils;

/**
 * Tabs of vehicle types with a pager of route lists.
 */
public class VehicleTypeTabsFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Package-private so that PageChangeListener can write pageId directly.
     */
    RoutesViewModel viewModel;
    private LinearLayout filterButtons;
    private TabLayout tabLayout;

    @Override
    public int getPageIndex() {
        return 2;
    }

    /**
     * Example: favorites [10, 11, 20], where 10 and 11 are type 1 and 20 is type 3, give the
     * histogram {1: 2, 3: 1}. Ids missing from routeTypes are skipped. Tab i shows the count for
     * vehicleTypes.get(i), the same list the pager adapter was built from.
     */
    private void updateTabBadges(TextView label, ArrayList favoriteIds) {
        label.setText(!favoriteIds.isEmpty() ? StringIds.favorites_title_selected : StringIds.favorites_title_empty);

        SparseIntArray selectedTypesHistogram = new SparseIntArray();

        //noinspection unchecked
        for (Long routeId : (ArrayList<Long>) favoriteIds) {
            Integer routeType = viewModel.routeTypes.get(routeId);
            if (routeType != null) {
                selectedTypesHistogram.put(routeType, selectedTypesHistogram.get(routeType, 0) + 1);
            }
        }

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                int count = selectedTypesHistogram.get(viewModel.vehicleTypes.get(i), 0);
                BadgeDrawable badge = tab.getOrCreateBadge();
                badge.setNumber(count);
                badge.setVisible(count > 0);
            }
        }
    }

    private void setupPager(View titleTabsContainer, ViewPager vp, TextView title, Boolean hasRoutes) {
        // routesLoaded is only ever set to true, so in practice this runs once per created view,
        // after the routes load.
        if (hasRoutes) {

            titleTabsContainer.setVisibility(View.GONE);

            VehicleTypePagerAdapter adapter = new VehicleTypePagerAdapter(getChildFragmentManager(),
                    viewModel.vehicleTypes, getContext());
            vp.setAdapter(adapter);

            int pageId = viewModel.pageId;

            Bundle arguments = getArguments();
            if (arguments != null) {
                // A non-negative "page_id" argument overrides the saved page. Example: page_id 5
                // with 3 types is clamped to 2, and that value is written back to the view model.
                int index = arguments.getInt("page_id", -1);
                if (index >= 0) pageId = index;
            }

            // switch to the page with correct pageId, change position if pageId is not in range
            pageId = MathUtils.clamp(pageId, 0, adapter.getCount() - 1);
            viewModel.pageId = pageId;
            vp.setCurrentItem(pageId);

            // The listener is added after setCurrentItem, so the initial selection does not call
            // it; pageId was already stored just above.
            vp.addOnPageChangeListener(new PageChangeListener(this));

            // setupWithViewPager builds the tabs from the adapter's titles, so icons and margins
            // can only be set after this call.
            tabLayout.setupWithViewPager(vp);
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    tab.setIcon(UiUtils.getIdentifier(getContext(),
                            String.format(Locale.US, "ic_vehicle_type_%d", viewModel.vehicleTypes.get(i)), "drawable"));
                    // reduce bottom margin
                    View tabView = tab.view.getChildAt(0);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                    // Integer division, for example a 12 px margin becomes 4 px.
                    params.bottomMargin = params.bottomMargin / 3;
                    tabView.setLayoutParams(params);
                }
            }

            // Badges are observed only once the tabs exist, and LiveData delivers the current
            // favorites right away.
            viewModel.favoriteRouteIds.observe(getViewLifecycleOwner(), favoriteIds -> updateTabBadges(title, favoriteIds));
        }
    }

    private void showFilterHint() {
        // Does nothing while the fragment is detached. Otherwise it assumes the host activity is
        // MainActivity.
        if (getActivity() == null) return;
        ShowcaseTutorial showcase = ((MainActivity) getActivity()).getShowcaseHelper();
        if (showcase.shouldShowRoutes()) {
            showcase.showRoutesShowcase(filterButtons);
        }
    }

    void navigateBack() {
        // Pops only while the fragment is added and its state is not yet saved; popBackStack after
        // the state is saved throws IllegalStateException.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.logScreen(getContext(), "routes");

        View view = inflater.inflate(LayoutIds.fragment_route_collection, container, false);
        TextView selectedRoutes = view.findViewById(ViewIds.favorites_title);
        View titleTabsContainer = view.findViewById(ViewIds.title_tabs_container);
        ViewPager vp = view.findViewById(ViewIds.view_pager);
        tabLayout = view.findViewById(ViewIds.tabs);

        // If routes were already loaded, as after view recreation, LiveData delivers true again
        // and the pager is rebuilt for the new view.
        viewModel.routesLoaded.observe(getViewLifecycleOwner(), hasRoutes -> setupPager(titleTabsContainer, vp, selectedRoutes, hasRoutes));

        filterButtons = view.findViewById(ViewIds.filter_buttons);
        // Every filter button shares this onClick, and only the first one also handles long
        // presses.
        for (int i = 0; i < filterButtons.getChildCount(); i++) {
            filterButtons.getChildAt(i).setOnClickListener(this);
        }
        filterButtons.getChildAt(0).setOnLongClickListener(this);
        // Runs after filterButtons is assigned, because the hint is anchored to it.
        showFilterHint();
        return view;
    }

    /**
     * Fills an empty selection with the default routes.
     * @return true if favorite ids were modified
     */
    @Override
    public boolean onLongClick(View v) {
        // Returns false for a non-empty selection, leaving the long press unconsumed. Unlike
        // onClick, this replaces the value with a new list.
        ArrayList selectedRouteIds = viewModel.favoriteRouteIds.getValue();
        if (!selectedRouteIds.isEmpty()) return false;

        ArrayList<Long> defaultRouteIds = new ArrayList<>(CityBusApplication.getCurrentCity().getDefaultRoutes());
        viewModel.favoriteRouteIds.setValue(defaultRouteIds);
        return true;
    }

    @Override
    public void onClick(View v) {
        ArrayList<Long> favoriteRouteIds;
        if (v.getId() == ViewIds.select_toggle_button) {
            // All / None
            favoriteRouteIds = viewModel.favoriteRouteIds.getValue();
            if (!favoriteRouteIds.isEmpty()) {
                favoriteRouteIds.clear();
            } else {
                // With nothing selected, every route of the visible page's type is selected.
                // Example: page type 2 with routes 5 and 6 gives [5, 6].
                int routeType = viewModel.currentVehicleType();
                List<Route> routes = viewModel.getRoutesOfType(routeType);
                favoriteRouteIds.clear();
                for (int i = 0; i < routes.size(); i++) {
                    favoriteRouteIds.add(routes.get(i).getId());
                }
            }
            // The same list object is set again, which notifies updateSelection and
            // updateTabBadges.
            viewModel.favoriteRouteIds.setValue(favoriteRouteIds);
        } else if (v.getId() == ViewIds.navigate_button) {
            if (getActivity() != null) ((MainActivity) getActivity()).showPage(3);
        } else if (v.getId() == ViewIds.done_button) {
            // An empty selection is refused with a toast. Otherwise the selection is saved and the
            // back stack popped.
            if (viewModel.favoriteRouteIds.getValue().isEmpty()) {
                UiUtils.showToast(getContext(), getString(StringIds.alert_routes_not_selected), Toast.LENGTH_SHORT);
            } else {
                CityBusApplication.getInstance().saveSelectedRoutes(viewModel.favoriteRouteIds.getValue());
                navigateBack();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping the view model to this fragment is what lets each child's
        // ViewModelProvider(getParentFragment()) get this same instance.
        viewModel = new ViewModelProvider(this).get(RoutesViewModel.class);
    }
}
