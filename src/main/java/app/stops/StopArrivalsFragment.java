/*
 * Shows the live arrivals at one stop, with filter chips and a favorite toggle. onCreate loads the
 * stop named in the arguments and sets up two activity-scoped view models: StopArrivalsViewModel,
 * which holds the stop's per-route times and the filter flags, and DetailedViewModel, which
 * supplies vehicle positions. Between onStart and onStop, status events from EventBus drive the
 * refresh icon, and code 200 rebuilds the arrivals field from the vehicles on the stop's routes.
 * refreshArrivals passes that field, the given route and the selected route ids to loadArrivals,
 * and showArrivals diffs the result into the adapter.
 */
package app.stops;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.android.material.chip.Chip;
import com.google.firebase.analytics.FirebaseAnalytics;

import j5.ArrayRes;
import common.BaseFragment;
import j5.ColorIds;
import j5.DrawableIds;
import j5.LayoutIds;
import j5.StringIds;
import j5.ViewIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import androidx.collection.SimpleArrayMap;


import events.StatusEvent;
import events.RoutesSelectedEvent;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteArrival;
import ua.in.citybus.model.Stop;

import app.state.DetailedViewModel;

import ads.AppPreferences;
import ads.Analytics;
import ads.DialogManager;
import ads.RouteClickListener;
import ads.UiUtils;

import com.google.android.material.transition.MaterialContainerTransform;
import com.google.android.material.transition.MaterialElevationScale;

public class StopArrivalsFragment extends BaseFragment {
	private View emptyView;
	private ArrivalsListAdapter adapter;
	private Stop stop;
	private FavStop favStop;
	private SwipeRefreshLayout swipeRefresh;
	private ImageView refreshIcon;
	private DetailedViewModel busesViewModel;
	private StopArrivalsViewModel filterViewModel;
	/**
	 * Holds the last vehicles seen for this stop's routes. Only status 200 rebuilds it, so a
	 * filter change re-filters this data without a new fetch.
	 */
	private final ArrayList<RouteArrival> arrivals = new ArrayList<>();
	private Route route = null;
	/**
	 * Starts from the saved selection and is replaced by each differing RoutesSelectedEvent.
	 */
	private ArrayList<Long> routeIds = AppPreferences.getSelectedRouteIds();

	private void onRefreshRequested() {
		busesViewModel.forceRefresh();
	}

	/**
	 * Priority 100 makes EventBus deliver this before lower-priority subscribers of the same
	 * thread mode. A code with no case returns without touching the indicator or the list.
	 */
	@Subscribe(priority = 100)
	public void onBusesUpdate(StatusEvent event) {
		// 1 starts the refresh indicator; the other handled codes end it and reload the list
		switch (event.getStatus()) {
			case 1:
				startRefreshAnimation();
				return;

			case 0:
				stopRefreshAnimation();
				break;

			case 200:
				stopRefreshAnimation();
				DetailedViewModel busesViewModel = this.busesViewModel;
				if (busesViewModel == null) {
					return;
				}
				SimpleArrayMap map = busesViewModel.routeMap;
				// Cleared before refilling, so vehicles no longer in the map leave the list.
				arrivals.clear();
				List<Long> stopRoutes = stop.getRouteIds();
				// Keeps only vehicles whose route is in the stop's route list. For example, with
				// vehicles on routes 5, 7 and 9 and a stop served by 5 and 9, the vehicle on route
				// 7 is dropped.
				for (int i = 0; i < map.size(); i++) {
					RouteArrival arrival = (RouteArrival) map.valueAt(i);
					if (stopRoutes.contains(arrival.getRoute().getId()))
						arrivals.add(arrival);
				}
				break;

			// These codes end the indicator and re-filter the arrivals kept from the last 200.
			case 404: case 204:
			case 408: case 503:
				stopRefreshAnimation();
				break;

			default:
				return;
		}
		refreshArrivals();
	}

	@Subscribe
	public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
		ArrayList<Long> routeIds = event.getRouteIds();

		// ArrayList equality needs the same ids in the same order, so a reordered selection also
		// counts as a change. The ids are stored even when the filter is off, so turning the
		// filter on later uses them.
		if (!this.routeIds.equals(routeIds)) {
			this.routeIds = routeIds;

			// selected routes filter
			if (filterViewModel.hasFlag(8192)) {
				refreshArrivals();
			}
		}
	}

	private void stopRefreshAnimation() {
		// A repeat count of zero lets the running rotation stop after its current turn instead of
		// being cut mid-spin. swipeRefresh stays null until onCreateView runs.
		Animation animation = refreshIcon.getAnimation();
		if (animation != null) {
			animation.setRepeatCount(0);
		}
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public int getPageIndex() {
		return 6;
	}

	/**
	 * Spins the refresh icon while an update is running
	 */
	public void startRefreshAnimation() {
		// Turns the icon half a turn about its centre, restarting every 500 ms with a linear
		// interpolator so the cycles join without easing. Clearing first keeps an earlier rotation
		// from lingering when status 1 arrives again.
		Animation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(Animation.RESTART);
		rotate.setDuration(500);
		rotate.setInterpolator(new LinearInterpolator());
		refreshIcon.clearAnimation();
		refreshIcon.startAnimation(rotate);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSharedElementEnterTransition(new MaterialContainerTransform());
		setEnterTransition(new MaterialElevationScale(true));
		setExitTransition(new MaterialElevationScale(false));

		// A missing route_id reads as 0, which takes the branch that clears the given-route
		// filter.
		long stopId = getArguments().getLong("stop_id");
		long routeId = getArguments().getLong("route_id");

		stop = CityBusApplication.getCityRepository().getStop(stopId);
		favStop = CityBusApplication.getCityRepository().getFavStop(stopId);
		stop.setFavorite(favStop != null);

		filterViewModel = new ViewModelProvider(getActivity()).get(StopArrivalsViewModel.class);
		// Must run before any loadArrivals, since buildArrivals skips every route missing from
		// arrivalsByRoute.
		filterViewModel.updateRoutes(stop);

		if (routeId > 0) {
			route = CityBusApplication.getInstance().getRouteRepository().getRoute(routeId);
			if (route != null) {
				// limit the list to the given route
				filterViewModel.setFilter(32768, true);
				// The route's vehicle-type flag is switched on too, because buildArrivals drops
				// routes whose type flag is off, which would empty the list; for example, type 2
				// gives flagBit 2.
				int flag = filterViewModel.flagBit(route.getType());
				if (!filterViewModel.hasFlag(flag)) {
					filterViewModel.setFilter(flag, true);
				}
			}
		} else {
			// setFilter neither persists nor reports the change, so the cleared flag stays only in
			// memory.
			filterViewModel.setFilter(32768, false);
		}

		busesViewModel = new ViewModelProvider(getActivity()).get(DetailedViewModel.class);
		busesViewModel.updateStopRoutes(stop);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Analytics.logScreen(getContext(), "stops_smart");
		View view = inflater.inflate(LayoutIds.fragment_stop_arrivals, container, false);
		RecyclerView mRecyclerView = view.findViewById(ViewIds.recycler_view);

		TextView title = view.findViewById(ViewIds.title);
		title.setText(stop.getName());
		title.setOnClickListener((View v) -> navigateToStops(view, v));

		refreshIcon = view.findViewById(ViewIds.refreshIcon);
		emptyView = view.findViewById(ViewIds.emptyView);
		if (AppPreferences.isStopsSmartHintEnabled()) {
			view.findViewById(ViewIds.hintView).setVisibility(android.view.View.VISIBLE);
			view.findViewById(ViewIds.btn_ok).setOnClickListener(StopArrivalsFragment::hideHint);
		}

		swipeRefresh = view.findViewById(ViewIds.swiperefresh);
		swipeRefresh.setColorSchemeResources(ColorIds.colorPrimary, ColorIds.colorAccent);
		swipeRefresh.setOnRefreshListener(this::onRefreshRequested);

		ImageView favImage = view.findViewById(ViewIds.favImage);
		favImage.setImageResource(stop.isFavorite() ?
				DrawableIds.ic_favorite : DrawableIds.ic_favorite_border);
		favImage.setOnClickListener(this::toggleFavorite);

		// The list starts empty; rows appear with the first refreshArrivals result.
		adapter = new ArrivalsListAdapter(Collections.emptyList(), new RouteClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Reads the adapter's current list at click time, so the position maps to the row
				// shown after the latest diff.
				Arrival arrival = adapter.getItems().get(position);
				if (arrival != null) {
					openRouteDetails(view, arrival.getVehicle().getRoute().getId());
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		mLayoutManager.setOrientation(RecyclerView.VERTICAL);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setAdapter(adapter);

		final int highlightColor = ContextCompat.getColor(getContext(), ColorIds.highlight);
		// Only a fragment opened for a given route shows this chip, with the route's vehicle icon,
		// a tinted copy as the checked icon, and the vehicle type and route name as its text.
		if (route != null) {
			Chip singleType = view.findViewById(ViewIds.filter_vehicle_type_route);
			int icon = route.getVehicleIconRes();
			Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), icon);
			DrawableCompat.setTint(drawable, highlightColor);
			singleType.setCheckedIcon(drawable);
			singleType.setChipIconResource(icon);
			singleType.setText(String.format("%s %s", getString(route.getVehicleTypeRes()), route.getName()));
			singleType.setVisibility(View.VISIBLE);
		}

		view.findViewById(ViewIds.filter_all).setOnLongClickListener(StopArrivalsFragment::onRouteLongPress);
		// given route only, estimated arrivals, selected routes only, accessible vehicles only
		int[] filters = {32768, 16384, 8192, 4096};
		// Parallel to filters: the given-route chip takes the route's marker colour when there is
		// a route.
		final int[] colors = new int[]{route != null ? route.getMarkerColorRes() : ColorIds.colorPrimary,
				ColorIds.filterEstimated, ColorIds.colorAccent, ColorIds.colorPrimary};
		ViewGroup group = view.findViewById(ViewIds.typeFilters);
		// Assumes the first four children of typeFilters are chips in the order of filters. The
		// listener is attached before setChecked, so a chip whose layout state differs from its
		// flag is styled by the listener, and setFlag then finds no change and triggers no reload.
		for (int i = 0; i < 4; i++) {
			int colorRes = colors[i];
			int flag = filters[i];
			Chip chip = (Chip) group.getChildAt(i);
			chip.setOnCheckedChangeListener((c, isChecked) -> onTypeFilterToggled(chip, colorRes, flag, c, isChecked));
			chip.setChecked(filterViewModel.hasFlag(flag));
		}

		// Vehicle types from resources, narrowed to those that getRouteOrders returns for the
		// stop's routes.
		final List<Integer> vehicleTypes = UiUtils.toIntegerList(
				getResources().getIntArray(ArrayRes.vehicle_types));
		vehicleTypes.retainAll(CityBusApplication.getCityRepository()
				.getRouteOrders(stop.getRouteIds()));
		// With a single type no chips are shown, so that type's flag is forced on; otherwise a
		// disabled type would hide every arrival, with no chip to turn it back on.
		if (vehicleTypes.size() == 1) {
			int flag = filterViewModel.flagBit(vehicleTypes.get(0));
			if (!filterViewModel.hasFlag(flag)) {
				filterViewModel.setFilter(flag, true);
			}
		} else {
			for (Integer vehicleType : vehicleTypes) {
				final int flag = filterViewModel.flagBit(vehicleType);
				// Resource names are built from the type number, so type 3 gives markerColor3 and
				// filter_vehicle_type_3. Locale.US keeps the digits ASCII.
				int color = UiUtils.getIdentifier(getContext(),
						String.format(Locale.US, "markerColor%d", vehicleType), "color");
				final Chip chip = group.findViewById(
						UiUtils.getIdentifier(getContext(),
								String.format(Locale.US, "filter_vehicle_type_%d", vehicleType), "id"));
				chip.setOnCheckedChangeListener((c, isChecked) ->
						onVehicleFilterToggled(chip, color, flag, c, isChecked));
				chip.setChecked(filterViewModel.hasFlag(flag));
				chip.setVisibility(View.VISIBLE);
			}
		}

		updateMapSheet();

		return view;
	}

	/**
	 * Returning true consumes the long press, so no click follows it.
	 */
	private static boolean onRouteLongPress(View v) {
		DialogManager.getInstance().showIfIdle(80,
				dialogs.BaseFragment.createArgs(v));
		return true;
	}

	private void onTypeFilterToggled(Chip chip, int colorRes, int flag,
	                                 CompoundButton c, boolean isChecked) {
		// A checked chip hides its normal icon and takes the filter colour. The list reloads only
		// when setFlag reports that the bit changed.
		chip.setChipIconVisible(!isChecked);
		chip.setChipBackgroundColorResource(isChecked ? colorRes : ColorIds.filterUnchecked);
		if (filterViewModel.setFlag(flag, isChecked)) {
			refreshArrivals();
		}
	}

	private void onVehicleFilterToggled(Chip chip, int colorRes, int flag,
	                                 CompoundButton c, boolean isChecked) {
		chip.setChipIconVisible(!isChecked);
		chip.setChipBackgroundColorResource(isChecked ? colorRes : ColorIds.filterUnchecked);
		if (filterViewModel.setFlag(flag, isChecked)) {
			refreshArrivals();
		}
	}

	private void navigateToStops(View view, View v) {
		String parentTag = getArguments().getString("parent_tag");
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return;

		// When the fragment was opened from the stops screen, going back returns to that screen
		// instead of stacking a second copy.
		if (parentTag != null && parentTag.equals("stops_fragment")) {
			activity.onBackPressed();
		} else {
			FragmentManager fm = activity.getSupportFragmentManager();
			// A transaction committed after the state is saved would throw, so the tap is ignored
			// in that case.
			if (fm.isStateSaved()) {
				return;
			}

			Bundle args = new Bundle();
			args.putLong("stop_id", stop.getId());
			args.putParcelable("position", stop.getLatLng());
			Fragment fragment = new StopsFragment();
			fragment.setArguments(args);

			ViewGroup mViewGroup = (ViewGroup) view.findViewById(ViewIds.map)
					.getParent();
			String transitionName = getString(StringIds.transition_overview);
			ViewCompat.setTransitionName(mViewGroup, transitionName);

			fm.beginTransaction().addSharedElement(mViewGroup, transitionName)
					.replace(ViewIds.fragmentContainer, fragment, "stops_fragment")
					.addToBackStack("stops_fragment").commit();
		}
	}

	/**
	 * Hides the hint container that holds the button and saves the choice, so the hint stays
	 * hidden on later visits.
	 */
	private static void hideHint(View v) {
		((ViewGroup) v.getParent()).setVisibility(View.GONE);
		AppPreferences.setStopsSmartHintEnabled(false);
	}

	private void updateMapSheet() {
		if (getActivity() == null) {
			return;
		}
		ShowcaseTutorial tutorial = ((MainActivity) getActivity()).getShowcaseHelper();
		if (tutorial.shouldShowStopsSmart()) {
			tutorial.showStopsSmartShowcase((ViewGroup) refreshIcon.getParent());
		}
	}

	@Override
	public void onStart() {
		// Events arrive only while the fragment is started. Refresh is enabled here and paused in
		// onStop, keeping the two calls paired.
		EventBus.getDefault().register(this);
		busesViewModel.setRefreshEnabled(true);
		super.onStart();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		busesViewModel.pause();
		super.onStop();
	}

	private void refreshArrivals() {
		// Filtering runs on a computation thread and the result is delivered on the main thread,
		// where showArrivals may change views.
		filterViewModel.loadArrivals(arrivals, route, routeIds)
				.subscribe(this::showArrivals);
	}

	private void showArrivals(ArrayList<Arrival> items) {
		emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		// The diff is taken against the adapter's current list before setItems swaps it, and
		// dispatched afterwards, so the notifications match the new size; for example, going from
		// 3 rows to 2 removes one row instead of rebinding them all.
		DiffUtil.DiffResult diff = DiffUtil.calculateDiff(
				new ArrivalsAdapter.ArrivalDiffCallback(adapter.getItems(), items));
		adapter.setItems(items);
		diff.dispatchUpdatesTo(adapter);
	}

	private void toggleFavorite(View v) {
		int message;
		if (stop.isFavorite()) {
			// The kept favStop supplies the id to delete, so it is cleared afterwards and
			// recreated on the next save.
			CityBusApplication.getCityRepository().removeFavStopById(favStop.getId());
			logEvent("stops_delete", stop.getName());
			favStop = null;
			stop.setFavorite(false);
			((ImageView) v).setImageResource(DrawableIds.ic_favorite_border);
			message = StringIds.removed_from_favorites;
		} else {
			favStop = new FavStop(stop);
			CityBusApplication.getCityRepository().saveFavStop(favStop);
			logEvent("stops_save", stop.getName());
			stop.setFavorite(true);
			((ImageView) v).setImageResource(DrawableIds.ic_favorite);
			message = StringIds.added_to_favorites;
		}
		Toast.makeText(getContext(), message,
				Toast.LENGTH_SHORT).show();
	}

	private void openRouteDetails(View view, long routeId) {
		Bundle args = dialogs.BaseFragment.createArgs(view);
		args.putLong("route_id", routeId);
		args.putBoolean("show_neutral_button", true);
		DialogManager.getInstance().showIfIdle(70, args);
	}

	public void logEvent(String eventName, String name) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
		FirebaseAnalytics.getInstance(getContext()).logEvent(eventName, bundle);
	}

}
