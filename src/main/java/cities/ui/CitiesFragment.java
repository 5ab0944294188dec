/*
 * Shows the list of cities and, once location permission is known, suggests the nearest city.
 * onCreateView binds the list from the activity-scoped CityViewModel and reacts to its fetchResult
 * codes. onViewCreated asks for location permission or records that it is already held, and the
 * locationGranted observer starts a last-known-location lookup whose result is offered in a
 * Snackbar. Tapping a city either selects it directly or swaps in CityItemFragment, after storing
 * the chosen city, the autoLoad flag and the stored database version in the shared view model that
 * the detail page reads.
 */
package cities.ui;

import com.google.android.gms.location.LocationServices;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import app.Animations;
import common.BaseFragment;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import java.util.List;
import java.util.Map;

import ua.in.citybus.CitiesActivity;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;

import ads.Analytics;
import ads.AppPreferences;
import ads.UiUtils;

public class CitiesFragment extends BaseFragment {
    /**
     * The launcher has to be registered before the fragment reaches STARTED, and initializing it
     * as a field ensures that; results arrive in onPermissionResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onPermissionResult);

    /**
     * This is the same list instance the view model holds and passes to CityAdapter, so the view
     * model's in-place refill in onCitiesLoaded shows up here and in the adapter without any
     * reassignment.
     */
    private List<City> cities;

    /**
     * Kept so that onDestroyView can dismiss it.
     */
    private Snackbar snackbar;

    /**
     * Package-visible so that SnackbarCallback can clear locationAllowed.
     */
    CityViewModel viewModel;

    /**
     * Goes to the detail page when the city's data is not up to date or when the user asked for
     * details (autoLoad false); only an up-to-date city with autoLoad true is selected straight
     * away. The view model fields are set before the transaction because CityItemFragment reads
     * them in onViewCreated, and dbUpdateTime seeds the detail controls with the stored version,
     * which is 0 when nothing has been downloaded.
     */
    private void openCity(City city, boolean autoLoad) {
        if (!city.isUpToDate() || !autoLoad) {
            Bundle args = new Bundle();
            this.viewModel.autoLoad = autoLoad;
            this.viewModel.selectedCity = city;
            this.viewModel.dbUpdateTime.setValue(Long.valueOf(AppPreferences.getDbCurrentVersion(city.getId())));
            Fragment fragment = new CityItemFragment();
            fragment.setArguments(args);
            // Committing after the state is saved throws IllegalStateException, so navigation is
            // skipped when the fragment is detached or the manager has already saved its state.
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                getParentFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(Animations.enter, Animations.exit)
                        .replace(ViewIds.fragmentContainer, fragment, "cities_item_fragment")
                        .addToBackStack("cities_item_fragment")
                        .commit();
            }
        } else {
            this.viewModel.selectCity(city);
        }
    }

    /**
     * Uses the last cached fix rather than requesting a fresh one, so the result may be null;
     * onLocationResult handles that case.
     */
    private void requestLocation(View root) {
        LocationServices
                .getFusedLocationProviderClient(root.getContext())
                .getLastLocation()
                .addOnCompleteListener(task -> onLocationResult(root, task));
    }

    /**
     * Opening from the Snackbar passes autoLoad true, so an up-to-date city is selected at once;
     * otherwise the detail page starts loading on its own.
     */
    private void onSnackbarAction(City city, View view) {
        openCity(city, true);
    }

    /**
     * Gives up silently when the task failed, when no fix is cached or when the repository finds
     * no nearest city.
     */
    private void onLocationResult(View root, Task task) {
        if (!task.isSuccessful())
            return;
        Location location = (Location) task.getResult();
        if (location == null)
            return;
        City city = CityBusApplication
                .getCityRepository()
                .findNearestCity(new LatLng(location.getLatitude(), location.getLongitude()));
        // The location callback is asynchronous, so by now the activity may be gone or finishing.
        // The view may be gone too, when a city's page replaced the list.
        if (city != null && getActivity() != null && !getActivity().isFinishing() && getView() == root) {
            RecyclerView recycler = root.findViewById(ViewIds.cityList);
            // 10000 is a custom duration in milliseconds, so the prompt stays for ten seconds
            // unless it is acted on or swiped away.
            this.snackbar =
                    Snackbar.make(
                            root,
                            getString(StringIds.nearestCity, city.getName()),
                            10000);
            // SnackbarCallback raises the list's bottom padding while the bar is shown and, on
            // dismissal, stops further location prompts.
            this.snackbar
                    .setAction(StringIds.open, v -> onSnackbarAction(city, v))
                    .addCallback(new SnackbarCallback(this, recycler))
                    .show();
        }
    }

    /**
     * Counts as granted when either the fine or the coarse permission was given; for example,
     * {fine=false, coarse=true} gives true. permissionsChecked is set true even when both are
     * refused.
     */
    private void onPermissionResult(Map result) {
        this.viewModel.locationGranted.setValue(Boolean.valueOf(result.containsValue(Boolean.TRUE)));
        this.viewModel.permissionsChecked.setValue(Boolean.TRUE);
    }

    /**
     * The adapter reports the clicked view. A tap on the details card (ViewIds.details) opens the
     * detail page with autoLoad false, while a tap anywhere else on the row passes autoLoad true.
     */
    private void onCityClicked(View view, int position) {
        City city = this.cities.get(position);
        if (city != null) {
            openCity(city, view.getId() != ViewIds.details);
        }
    }

    /**
     * fetchResult codes: 1 means the fetch is running, 200 means the shared list was refilled, and
     * 404 means the fetch failed; any other value just hides the progress bar.
     */
    private void onLoadingChanged(ProgressBar progress, CityAdapter adapter, Integer status) {
        switch (status.intValue()) {
            case 1:
                progress.setVisibility(View.VISIBLE);
                break;
            case 200:
                adapter.notifyDataSetChanged();
                progress.setVisibility(View.GONE);
                break;
            case 404:
                // Resetting to 0 stops the error toast from appearing again when a new view
                // re-attaches the observer and gets the last value. Once that 0 is delivered, the
                // default branch hides the progress bar.
                this.viewModel.fetchResult.setValue(Integer.valueOf(0));
                UiUtils.showToast(getContext(), getString(StringIds.citiesLoadError), Toast.LENGTH_LONG);
                return;
            default:
                progress.setVisibility(View.GONE);
                break;
        }
    }

    private void onLocationEnabled(View root, Boolean granted) {
        // locationAllowed turns false after the first Snackbar is dismissed, so the nearest-city
        // prompt appears at most once per view model.
        if (granted.booleanValue() && this.viewModel.locationAllowed) {
            requestLocation(root);
        }
    }

    private void onPermissionsChecked(Boolean checked) {
        if (checked.booleanValue()) {
            CitiesActivity activity = (CitiesActivity) getActivity();
            if (activity != null) {
                activity.isFinishing();
            }
        }
    }

    @Override
    public int getPageIndex() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the same CityViewModel instance is shared with
        // CityItemFragment and survives configuration changes.
        this.viewModel = new ViewModelProvider(getActivity()).get(CityViewModel.class);
        this.cities = this.viewModel.getCities();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.logScreen(getContext(), "cities");
        View view = inflater.inflate(LayoutIds.citiesFragment, container, false);
        ProgressBar progress = view.findViewById(ViewIds.progress);
        RecyclerView recyclerView = view.findViewById(ViewIds.cityList);
        CityAdapter adapter = new CityAdapter(this.cities, this::onCityClicked);
        recyclerView.setAdapter(adapter);
        // The observer gets the current value as soon as the view lifecycle starts, so a fetch
        // started in the view model constructor shows the progress bar right away.
        this.viewModel.fetchResult.observe(getViewLifecycleOwner(), status -> onLoadingChanged(progress, adapter, status));
        Context context = inflater.getContext();
        float screenWidth = UiUtils.getScreenWidthDp(context);
        // Two columns are used from 590 dp of screen width: a 600 dp tablet gets a grid, and a 411
        // dp phone gets a single column.
        LinearLayoutManager layoutManager = screenWidth >= 590.0f
                ? new GridLayoutManager(context, 2)
                : new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismissing here fires SnackbarCallback.onDismissed, which also disables further location
        // prompts.
        Snackbar snackbar = this.snackbar;
        if (snackbar != null) {
            snackbar.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list page sets loadingState false, and CityItemFragment sets it true.
        this.viewModel.titleState.setValue(Integer.valueOf(StringIds.citiesTitle));
        this.viewModel.loadingState.setValue(Boolean.FALSE);

        // checkSelfPermission returns 0 (PERMISSION_GRANTED) for a held permission. The request
        // therefore runs only when neither permission is held, and holding either one counts as
        // granted.
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") != 0
                && ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            this.permissionLauncher.launch(new String[] {
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"
            });
        } else {
            this.viewModel.locationGranted.setValue(Boolean.TRUE);
            this.viewModel.permissionsChecked.setValue(Boolean.TRUE);
        }

        // These observers are registered after the values are set. LiveData hands them the latest
        // value once the view starts, so the location lookup still runs.
        this.viewModel.locationGranted.observe(getViewLifecycleOwner(), granted -> onLocationEnabled(view, granted));
        this.viewModel.permissionsChecked.observe(getViewLifecycleOwner(), this::onPermissionsChecked);
    }
}
