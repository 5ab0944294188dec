/*
 * Shows one city's details and lets the user download, update, cancel, clear or select its
 * database. All state comes from the activity-scoped CityViewModel: selectedCity picks the city,
 * progress drives the progress bar, and each change of dbUpdateTime runs updateViews through
 * CityDetailObserver and applyState to work out which controls show, based on the load and update
 * status codes. When autoLoad is set, onViewCreated also starts the download, update or selection
 * by itself, and onDestroy cancels anything still running.
 */
package cities.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;

import common.BaseFragment;
import app.DrawableIds;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import java.util.ArrayList;

import dialogs.ClearCityDialog;

import ua.in.citybus.CitiesActivity;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;

import ads.Analytics;
import ads.AppPreferences;
import ads.UiUtils;

public class CityItemFragment extends BaseFragment {
    private CityViewModel viewModel;

    /**
     * Static entry point for CityDetailObserver; it only forwards to the private updateViews.
     */
    public static void applyState(CityItemFragment fragment, City city, Button selectButton, Button updateButton,
            Button downloadButton, Button cancelButton, LinearLayout statusLayout, TextView statusText,
            LinearLayout progressLayout, TextView dateText, ImageView checkImage, ImageView warningImage,
            Long date) {
        fragment.updateViews(city, selectButton, updateButton, downloadButton, cancelButton, statusLayout, statusText,
                progressLayout, dateText, checkImage, warningImage, date);
    }

    private void onCancelClicked(View view) {
        this.viewModel.cancelDbLoad();
    }

    /**
     * A manual download starts with no delay, unlike the 2000 passed when autoLoad starts it.
     */
    private void onDownloadClicked(View view) {
        this.viewModel.startDbLoad(0L);
    }

    private void onUpdateClicked(View view) {
        this.viewModel.startUpdate();
    }

    private void onSelectClicked(City city, View view) {
        this.viewModel.selectCity(city);
    }

    /**
     * Skipped once the fragment is detached, because getParentFragmentManager throws when the
     * fragment is not attached.
     */
    private void onClearClicked(View view) {
        if (!isAdded()) {
            return;
        }

        ClearCityDialog dialog = new ClearCityDialog();
        dialog.setArguments(dialogs.BaseFragment.createArgs(view));
        dialog.show(getParentFragmentManager(), "city_clear_confirm_dialog");
    }

    /**
     * Negative values switch the bar to indeterminate mode. The view model sets -1 before the
     * first byte counts arrive, then reports percentages from 0 to 100.
     */
    private static void bindProgress(ProgressBar progressBar, Integer progress) {
        progressBar.setIndeterminate(progress.intValue() < 0);
        progressBar.setProgress(progress.intValue());
    }

    private void updateViews(City city, Button selectButton, Button updateButton, Button downloadButton,
            Button cancelButton, LinearLayout statusLayout, TextView statusText, LinearLayout progressLayout,
            TextView dateText, ImageView checkImage, ImageView warningImage, Long date) {
        // A 404 status is shown once as a toast and then reset to 0, with autoLoad cleared, so
        // later refreshes do not repeat the toast and the automatic flow stops.
        if (this.viewModel.loadStatus == 404) {
            UiUtils.showToast(getContext(), getString(StringIds.dbLoadError), Toast.LENGTH_LONG);
            this.viewModel.loadStatus = 0;
            this.viewModel.autoLoad = false;
        }
        if (this.viewModel.updateStatus == 404) {
            UiUtils.showToast(getContext(), getString(StringIds.dbUpdateError), Toast.LENGTH_LONG);
            this.viewModel.updateStatus = 0;
            this.viewModel.autoLoad = false;
        }

        // date is the stored database version delivered by dbUpdateTime, and 0 means nothing is
        // downloaded. With date 0, autoLoad false and no load running, only Download and the
        // no-database text show. While a download runs (loadStatus 1), Download and Select are
        // hidden and Cancel and the loading status appear. With date above 0 and an outdated city,
        // Select and Update show, and Update is disabled while updateStatus is 1.
        boolean loading = this.viewModel.loadStatus == 1 || this.viewModel.updateStatus == 1;
        boolean shouldUpdate = AppPreferences.shouldUpdateDbNow(getContext());
        boolean isLatest = city.isUpToDate();

        // With autoLoad on and an update due now, Select and Update stay hidden because the
        // automatic update is about to run.
        boolean hideSelect = date.longValue() <= 0 || ((this.viewModel.autoLoad && shouldUpdate) || loading);
        boolean hideUpdate = date.longValue() == 0 || isLatest || (this.viewModel.autoLoad && shouldUpdate);
        boolean hideDownload = !(date.longValue() == 0 && !this.viewModel.autoLoad && this.viewModel.loadStatus != 1);

        selectButton.setVisibility(hideSelect ? View.GONE : View.VISIBLE);
        updateButton.setVisibility(hideUpdate ? View.GONE : View.VISIBLE);
        updateButton.setEnabled(this.viewModel.updateStatus != 1);
        downloadButton.setVisibility(hideDownload ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(this.viewModel.loadStatus == 1 ? View.VISIBLE : View.GONE);
        statusLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        statusText.setVisibility(date.longValue() == 0 && !loading ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the date row's space, so the layout does not jump while loading.
        progressLayout.setVisibility(date.longValue() > 0 && !loading ? View.VISIBLE : View.INVISIBLE);

        // stored version is in seconds
        String formatted = UiUtils.formatDate("dd.MM.yyyy",
                AppPreferences.getDbCurrentVersion(city.getId()) * 1000L);
        // The date is read from preferences again rather than taken from date, so it always
        // matches the saved version.
        dateText.setText(getString(StringIds.dbDate, formatted));
        checkImage.setVisibility(isLatest ? View.VISIBLE : View.GONE);
        warningImage.setVisibility(isLatest ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getPageIndex() {
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same activity-scoped instance as in CitiesFragment, which stored
        // selectedCity, autoLoad and dbUpdateTime before opening this page.
        this.viewModel = new ViewModelProvider(getActivity()).get(CityViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.cityFragment, container, false);
    }

    @Override
    public void onDestroy() {
        // Each cancel does nothing unless its status is 1. Without these calls, a download or
        // update would keep running in the activity-scoped view model after the page is gone.
        this.viewModel.cancelDbLoad();
        this.viewModel.cancelUpdate();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewModel.titleState.setValue(Integer.valueOf(StringIds.cityTitle));
        this.viewModel.loadingState.setValue(Boolean.TRUE);

        City city = this.viewModel.selectedCity;
        // With no selected city there is nothing to show, so it returns to page 1, the index
        // CitiesFragment reports from getPageIndex.
        if (city == null) {
            ((CitiesActivity) getActivity()).navigateToPage(1);
            return;
        }

        Analytics.logScreen(getContext(), "cities_item");
        ImageView logoImage = (ImageView) view.findViewById(ViewIds.logo);
        TextView nameText = (TextView) view.findViewById(ViewIds.name);
        View statusView = view.findViewById(ViewIds.availability);
        TextView regionText = (TextView) view.findViewById(ViewIds.region);
        LinearLayout starsLayout = (LinearLayout) view.findViewById(ViewIds.stars);
        LinearLayout progressLayout = (LinearLayout) view.findViewById(ViewIds.dbInfo);
        LinearLayout statusLayout = (LinearLayout) view.findViewById(ViewIds.loadingStatus);
        TextView dateText = (TextView) view.findViewById(ViewIds.dbDate);
        TextView statusText = (TextView) view.findViewById(ViewIds.noDb);
        ImageView checkImage = (ImageView) view.findViewById(ViewIds.upToDate);
        ImageView warningImage = (ImageView) view.findViewById(ViewIds.updateAvailable);
        View clearImage = view.findViewById(ViewIds.clear);
        Button updateButton = (Button) view.findViewById(ViewIds.update);
        Button selectButton = (Button) view.findViewById(ViewIds.select);
        Button downloadButton = (Button) view.findViewById(ViewIds.download);
        Button cancelButton = (Button) view.findViewById(ViewIds.cancel);
        ProgressBar progressBar = (ProgressBar) view.findViewById(ViewIds.progress);

        cancelButton.setOnClickListener(this::onCancelClicked);
        downloadButton.setOnClickListener(this::onDownloadClicked);
        updateButton.setOnClickListener(this::onUpdateClicked);
        selectButton.setOnClickListener(v -> onSelectClicked(city, v));
        clearImage.setOnClickListener(this::onClearClicked);

        Glide.with(getContext())
                .load(city.getLogoUrl()).placeholder(DrawableIds.logoPlaceholder).into(logoImage);
        nameText.setText(city.getName());
        statusView.setVisibility(city.getBeta() == 1 ? View.VISIBLE : View.GONE);
        regionText.setText(city.getRegion());

        if (starsLayout != null) {
            ArrayList<Integer> availabilities = city.getAvailabilities();
            for (int i = 0; i < starsLayout.getChildCount(); i++) {
                ImageView starImage = (ImageView) starsLayout.getChildAt(i);
                if (i < availabilities.size() - 1) {
                    int availability = availabilities.get(i + 1).intValue();
                    starImage.setVisibility(availability == 0 ? View.GONE : View.VISIBLE);
                    // Unlike the list rows, the detail stars use a background drawable per level
                    // instead of a colour filter; entry 0 is skipped in the same way.
                    starImage.setBackgroundResource(
                            availability == 3 ? DrawableIds.availabilityHigh
                                    : (availability == 2 ? DrawableIds.availabilityMedium : DrawableIds.availabilityLow));
                } else {
                    starImage.setVisibility(View.GONE);
                }
            }
        }

        this.viewModel.progress.observe(getViewLifecycleOwner(), progress -> bindProgress(progressBar, progress));

        // The observer gets the current value once the view starts, so the controls are set up
        // right away and again after each refresh.
        this.viewModel.dbUpdateTime.observe(
                getViewLifecycleOwner(),
                new CityDetailObserver(this, city, selectButton, updateButton, downloadButton, cancelButton,
                        statusLayout, statusText, progressLayout, dateText, checkImage, warningImage));

        // getValue is non-null here because CitiesFragment sets dbUpdateTime before navigating and
        // its initial value is 0. The branches run in order: with no database, download after a
        // delay of 2000; if up to date, select at once; if outdated and an update is due now,
        // update; otherwise wait for the user.
        if (this.viewModel.autoLoad) {
            if (this.viewModel.dbUpdateTime.getValue().longValue() == 0) {
                this.viewModel.startDbLoad(2000L);
            } else if (city.isUpToDate()) {
                this.viewModel.selectCity(city);
            } else if (AppPreferences.shouldUpdateDbNow(CityBusApplication.getInstance())) {
                this.viewModel.startUpdate();
            }
        }
    }
}
