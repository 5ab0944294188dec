/*
 * Shows a notice banner driven by numbered flags in MapViewModel. setFilter turns flag ids on or
 * off from three sources: config events set 0 and 1, selectedTab codes set 4 and 5, and isEmpty
 * sets 6. Each source then calls filterCount.refresh(), whose observer here is onStageChanged, and
 * that redraws the banner. The banner is visible while activeFilters is non-empty, and it shows
 * the icon and title for the last element of that set; a tap opens a dialog for that same element.
 * The constructor registers with EventBus, so unregisterEvents must be called when the owning view
 * goes away.
 */
package app.state;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import res.AnimatorIds;
import res.DrawableIds;
import res.StringIds;
import res.ViewIds;

import dialogs.BaseFragment;

import events.ConfigChangedEvent;

import ua.in.citybus.CityBusApplication;

import ads.Analytics;
import ads.AppPreferences;
import ads.DialogManager;

public class OnboardingBanner {
    private final MapViewModel viewModel;
    private final TrackingFragment fragment;
    private final LinearLayout container;
    private final ImageView iconView;
    private final TextView titleView;
    private final AnimatorSet iconAnimator;

    /**
     * Looks up every view before adding the observers, since an observer may run as soon as the
     * view lifecycle owner is active and each one touches these fields. topPanel is kept only
     * inside the selectedTab lambda and may be null, which updateAnimation checks.
     */
    OnboardingBanner(TrackingFragment fragment, MapViewModel viewModel, View fragmentLayout) {
        this.fragment = fragment;
        this.viewModel = viewModel;

        View topPanel = fragmentLayout.findViewById(ViewIds.progress);
        container = fragmentLayout.findViewById(ViewIds.banner_container);

        iconView = fragmentLayout.findViewById(ViewIds.banner_icon);
        titleView = fragmentLayout.findViewById(ViewIds.banner_title);

        container.setOnClickListener(this::onDetailsClick);

        iconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
                fragment.getContext(),
                AnimatorIds.banner_pulse);

        iconAnimator.setTarget(iconView);

        // All three observers stop with the fragment's view lifecycle, unlike the EventBus
        // registration below, which lasts until unregisterEvents.
        viewModel.isEmpty.observe(fragment.getViewLifecycleOwner(), this::onEnabledChanged);
        viewModel.filterCount.observe(fragment.getViewLifecycleOwner(), this::onStageChanged);
        viewModel.selectedTab.observe(fragment.getViewLifecycleOwner(), stage ->
                updateAnimation(topPanel, stage));
        EventBus.getDefault().register(this);
    }

    /**
     * Maps a flag id to the banner icon: 0, 1 and 4 each have their own icon, and 5 and 6 share
     * the error icon. 2, 3, 7 and the -1 from currentLevel fall to the info icon.
     */
    private int iconResFor(int activeId) {
        switch (activeId) {
            case 0:
                return DrawableIds.ic_notice_update;
            case 1:
                return DrawableIds.ic_notice_database;
            case 4:
                return DrawableIds.ic_notice_tracking;
            case 5:
            case 6:
                return DrawableIds.ic_notice_error;
            default:
                return DrawableIds.ic_notice_info;
        }
    }

    /**
     * Returns the last element of activeFilters, or -1 when none is set. -1 reaches the default
     * case of both mappings, so an empty set yields the info icon and the default title, though
     * the banner is then hidden.
     */
    private int currentLevel() {
        return viewModel.activeFilters.isEmpty()
                ? -1 :
                viewModel.activeFilters.last();
    }

    /**
     * Maps a flag id to the banner title; 5 and 6 share the error title, and unknown ids,
     * including -1, use the default title. The title choice in onDetailsClick must stay in step
     * with this switch.
     */
    private int titleResFor(int level) {
        switch (level) {
            case 0:
                return StringIds.notice_default_title;
            case 1:
                return StringIds.notice_database_title;
            case 2:
                return StringIds.notice_level2_title;
            case 3:
                return StringIds.notice_level3_title;
            case 4:
                return StringIds.notice_tracking_title;
            case 5:
                return StringIds.notice_error_title;
            case 6:
                return StringIds.notice_error_title;
            case 7:
                return StringIds.notice_level7_title;
            default:
                return StringIds.notice_default_title;
        }
    }

    /**
     * Reads the shown flag again at click time rather than caching it, so the dialog matches the
     * latest activeFilters.
     */
    private void onDetailsClick(View view) {
        int activeId = currentLevel();

        int title;
        int message;
        switch (activeId) {
            case 0:
                title = StringIds.notice_default_title;
                message = StringIds.notice_default_message;
                break;
            case 1:
                title = StringIds.notice_database_title;
                message = StringIds.notice_database_message;
                break;
            case 2:
                title = StringIds.notice_level2_title;
                message = StringIds.notice_level2_message;
                break;
            case 3:
                title = StringIds.notice_level3_title;
                message = StringIds.notice_level3_message;
                break;
            case 4:
                title = StringIds.notice_tracking_title;
                message = StringIds.notice_tracking_message;
                break;
            case 5:
                title = StringIds.notice_error_title;
                message = StringIds.notice_error_message;
                break;
            case 6:
                title = StringIds.notice_error_title;
                message = StringIds.notice_error_message;
                break;
            case 7:
                title = StringIds.notice_level7_title;
                message = StringIds.notice_level7_message;
                break;
            default:
                title = StringIds.notice_default_title;
                message = StringIds.notice_default_message;
                break;
        }
        // The dialog reads resource ids from these keys; its icon comes from the same iconResFor
        // that the banner uses.
        final Bundle args = BaseFragment.createArgs(view);
        args.putInt("resource_icon", iconResFor(activeId));
        args.putInt("resource_title", title);
        args.putInt("resource_message", message);

        // Only flags 0, 1 and 4 get an action button. Flag 0 also sets play_button and a store
        // link built from this app's package name, flag 1 gives a button with a null URL, and flag
        // 4 links to a help page.
        if (activeId == 0) {
            args.putBoolean("play_button", true);
            args.putString("button_name", view.getContext().getResources().getString(StringIds.button_update));
            args.putString("button_url", "https://play.google.com/store/apps/details?id=" + fragment.getContext().getPackageName());
        }
        if (activeId == 1) {
            args.putString("button_name", view.getContext().getResources().getString(StringIds.button_update));
            args.putString("button_url", null);
        }
        if (activeId == 4) {
            args.putString("button_name", view.getContext().getResources().getString(StringIds.button_faq));
            args.putString("button_url", "http://transit.example/faq/#tracking");
        }

        DialogManager.getInstance().showIfIdle(40, args);
    }

    /**
     * Mirrors isEmpty into flag 6, then refreshes filterCount so the banner redraws with the new
     * set.
     */
    private void onEnabledChanged(Boolean filterValue) {
        this.viewModel.setFilter(6, filterValue);
        this.viewModel.filterCount.refresh();
    }

    /**
     * The stage argument is not used; visibility, icon and title are all read from activeFilters,
     * so every refresh path draws the same state.
     */
    private void onStageChanged(Integer activeStage) {
        container.setVisibility(hasStages() ? View.VISIBLE : View.GONE);

        final int level = currentLevel();
        iconView.setImageResource(iconResFor(level));
        titleView.setText(titleResFor(level));
    }

    /**
     * Turns a selectedTab code into flags 4 and 5. Codes 0 and 1 leave both flags as they were,
     * 200 clears both, 204 sets only 4, and any other code sets only 5. For example, code 500 sets
     * flag 5, so if 5 is the last active flag the banner shows the error icon.
     */
    private void updateAnimation(View topPanel, Integer stage) {
        switch (stage) {
            case 0:
            case 1:
                break;
            case 200:
                viewModel.setFilter(5, false);
                viewModel.setFilter(4, false);
                break;
            case 204:
                viewModel.setFilter(5, false);
                viewModel.setFilter(4, true);
                break;
            default:
                viewModel.setFilter(4, false);
                viewModel.setFilter(5, true);
                break;
        }
        // Refreshes so the banner redraws with the flags just written; hasStages below reads
        // activeFilters directly.
        viewModel.filterCount.refresh();

        boolean visible = hasStages();
        if (visible) {
            // The pulse starts only when it is not already running, so repeated stage updates do
            // not restart it. end() stops it and leaves the animated values at their end state.
            if (!iconAnimator.isRunning()) iconAnimator.start();
        } else {
            iconAnimator.end();
        }

        // The top panel shows only for code 1 and only while no banner is visible, so the banner
        // and the panel never appear together.
        if (topPanel != null) {
            topPanel.setVisibility(stage == 1 && !visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasStages() {
        return !viewModel.activeFilters.isEmpty();
    }

    /**
     * Undoes the registration made in the constructor; until this runs, the bus keeps a reference
     * to this banner and still delivers events to it.
     */
    public void unregisterEvents() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Recomputes flags 0 and 1 on every config change. Flag 0 is set when the latest version code
     * is above 3700 and its name is not "3.7.0". Flag 1 is set when the stored city database
     * version is lower than the current city's.
     */
    @Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event) {
        long appVersion = Analytics.getLatestVersionCode();
        String appName = Analytics.getLatestVersionName();

        viewModel.setFilter(0, appVersion > 3700 && !appName.equals("3.7.0"));

        long localDbVersion = AppPreferences.getCityDbVersion();
        long serverDbVersion = CityBusApplication.getCurrentCity().getDbVersion();

        viewModel.setFilter(1, localDbVersion < serverDbVersion);

        viewModel.filterCount.refresh();
    }
}
