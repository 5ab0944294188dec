package app.routes.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import dialogs.BaseFragment;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.model.Route;

/**
 * The route details dialog (DialogManager type 70): tabs with the route's schedule, its stops by
 * direction, its map and the legend. Arguments: route_id, and show_neutral_button for the button
 * that adds the route to the selection and shows the live map. An unknown route closes the dialog.
 */
public class SyncErrorDialogFragment extends BaseFragment
{
	private Route route;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		if (args != null) {
			route = CityBusApplication.getInstance().getRouteRepository().getRoute(args.getLong("route_id"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.dialog_route_details, container, false);

		if (route == null) {
			dismiss();
			return view;
		}

		ViewPager pager = view.findViewById(ViewIds.route_pager);
		pager.setAdapter(new RoutePagerAdapter(getContext(), getChildFragmentManager(), route));
		TabLayout tabs = view.findViewById(ViewIds.route_tabs);
		tabs.setupWithViewPager(pager);
		tabs.getTabAt(1).setText(StringIds.tab_stops);
		tabs.getTabAt(2).setText(StringIds.tab_map);
		tabs.getTabAt(3).setText(StringIds.tab_info);

		View showOnMap = view.findViewById(ViewIds.show_on_map_button);
		showOnMap.setVisibility(getArguments().getBoolean("show_neutral_button") ? View.VISIBLE : View.GONE);
		showOnMap.setOnClickListener(v -> showOnMap());
		view.findViewById(ViewIds.close_button).setOnClickListener(v -> dismiss());

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The pager needs a fixed height, so the dialog takes the whole window.
		Window window = getDialog() != null ? getDialog().getWindow() : null;

		if (window != null) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Closes the details, so that a screen opened from them is seen.
	 */
	void collapseSheet()
	{
		dismiss();
	}

	private void showOnMap()
	{
		CityBusApplication application = CityBusApplication.getInstance();
		ArrayList<Long> routeIds = new ArrayList<>(application.getSelectedRoutes());

		if (!routeIds.contains(route.getId())) {
			routeIds.add(route.getId());
			application.saveSelectedRoutes(routeIds);
		}

		MainActivity activity = (MainActivity)getActivity();
		dismiss();

		if (activity != null) {
			activity.showPage(1);
		}
	}
}
