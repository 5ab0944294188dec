/*
 * Binds the sheet's views to MapViewModel LiveData, with selectedVehicle as the source. A non-null
 * vehicle fills the views and starts a one-second ticker that refreshes the status text. Null
 * stops the ticker, turns off followVehicle and sets sheetExpanded to false, and the sheetExpanded
 * observer then moves BottomSheetBehavior. selectedTab codes restart a ten-second progress
 * countdown, and lastStartTime lets a reopened sheet resume it partway through. Both the slide
 * callback and the mapReady observer place mapScaleView relative to the sheet.
 */
package app.state;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import res.DrawableIds;
import res.StringIds;
import res.ViewIds;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import dialogs.BaseFragment;

import ua.in.citybus.model.CityDisplayConfig;
import ua.in.citybus.model.RouteArrival;
import ua.in.citybus.views.MapScaleView;

import ads.DialogManager;
import ads.UiUtils;

/**
 * Bottom sheet for the selected vehicle. It opens and hides with selectedVehicle, refreshes the
 * countdown while open, and on narrow screens moves the map scale so the sheet does not cover it.
 */
class RouteInfoSheet {

    private final MapViewModel viewModel;

    /**
     * Holds the ticker subscription; it is cleared rather than disposed, so startUpdates can add a
     * new subscription after stopUpdates.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageView iconView;
    private final TextView routeNameView;
    private final ImageView starButton;
    private final ImageView badgeView;
    private final LinearLayout routeContainer;
    private final ImageView alarmButton;
    private final TextView delayView;
    private final ImageView arrowView;
    private final TextView etaView;
    private final TextView noteView;
    private final TextView countdownView;
    private final LinearLayout statusContainer;
    private final LinearProgressIndicator progressBar;
    /**
     * Counts the bar's progress down from 300 to 0 at a steady rate over 10 s; setProgress moves
     * it to a point within that run.
     */
    private final ObjectAnimator progressAnimator;
    private final View rootView;
    private final Context context;

    /**
     * Wall-clock time of the last 200 or 204 selectedTab code. It is 0 until the first such code,
     * so before then the elapsed fraction is clamped to 1.
     */
    private long lastStartTime;

    /**
     * controlsVisible and sheetExpanded must hold non-null values whenever they are read here,
     * since they are unboxed in conditions.
     */
    RouteInfoSheet(TrackingFragment fragment, MapViewModel viewModel, View sheetLayout,
                   MapScaleView mapScaleView) {
        this.viewModel = viewModel;
        this.rootView = sheetLayout;
        this.context = rootView.getContext();

        delayView = sheetLayout.findViewById(ViewIds.delay);
        routeContainer = sheetLayout.findViewById(ViewIds.route_container);
        subtitleView = sheetLayout.findViewById(ViewIds.subtitle);

        iconView = sheetLayout.findViewById(ViewIds.route_icon);
        routeNameView = sheetLayout.findViewById(ViewIds.route_name);

        starButton = sheetLayout.findViewById(ViewIds.star);
        badgeView = sheetLayout.findViewById(ViewIds.badge);
        alarmButton = sheetLayout.findViewById(ViewIds.alarm);

        arrowView = sheetLayout.findViewById(ViewIds.arrow);
        etaView = sheetLayout.findViewById(ViewIds.eta);

        titleView = sheetLayout.findViewById(ViewIds.title);
        noteView = sheetLayout.findViewById(ViewIds.note);

        countdownView = sheetLayout.findViewById(ViewIds.countdown);
        statusContainer = sheetLayout.findViewById(ViewIds.status_container);
        progressBar = sheetLayout.findViewById(ViewIds.progress);
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 300, 0);
        progressAnimator.setDuration(10000);
        progressAnimator.setInterpolator(new LinearInterpolator());

        // A tap on the sheet toggles following; the route row inside it has its own tap and
        // long-press listeners, which take touches on that row.
        sheetLayout.setOnClickListener(this::onCardClick);
        routeContainer.setOnLongClickListener(this::onCardLongClick);
        routeContainer.setOnClickListener(this::onContainerClick);

        final float density = fragment.getResources().getDisplayMetrics().density;
        final int screenWidth = fragment.getResources().getDisplayMetrics().widthPixels;
        // Wide means at least 640 dp across; at density 2 that is 1280 px. On a wide screen the
        // scale is never moved.
        final boolean isWideScreen = screenWidth >= (640 * density);
        final BottomSheetBehavior<View> sheetBehavior = BottomSheetBehavior.from(sheetLayout);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The scale is only moved while it is shown (controlsVisible) and on a narrow screen.
                if (viewModel.controlsVisible.getValue() && !isWideScreen) {
                    // dy lifts the scale by the sheet height less 12 dp, and dx lines its right
                    // edge up with the sheet's inner right edge. slideOffset runs from -1 (hidden)
                    // through 0 (collapsed) to 1 (expanded), so the factor 1 + slideOffset runs 0,
                    // 1, 2. With a 300 px sheet at density 2, dy is -276, and at offset -0.5 the
                    // scale moves up 138 px.
                    final float dy = -(sheetLayout.getHeight() - 12 * density);
                    final float dx = sheetLayout.getRight() - sheetLayout.getPaddingRight() - mapScaleView.getRight();
                    mapScaleView.setTranslationY(dy * (1 + slideOffset));
                    mapScaleView.setTranslationX(dx * (1 + slideOffset));
                }
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // clear the shown vehicle once the sheet is hidden
                    if (viewModel.sheetExpanded.getValue()) {
                        // A swipe-hide does not set selectedVehicle, so it is cleared here. The
                        // sheetExpanded check skips this when the hide came from sheetExpanded already
                        // being false, so the selectedVehicle observer is not re-entered.
                        viewModel.selectedVehicle.setValue(null);
                    }
                }
                // Set on every state change, not only on hiding, so the mapReady observer places
                // the scale again once the sheet settles.
                viewModel.mapReady.setValue(true);
            }
        });

        // On opening, the countdown resumes at the share of 10 s already passed since
        // lastStartTime: 4000 ms gives 0.4, and 15000 ms is clamped to 1.
        viewModel.sheetExpanded.observe(fragment.getViewLifecycleOwner(), expanded -> {
            sheetBehavior.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_HIDDEN);
            if (expanded) {
                setProgress(Math.min(1, (System.currentTimeMillis() - lastStartTime - 0f) / 10_000));
            }
        });
        viewModel.selectedVehicle.observe(fragment.getViewLifecycleOwner(), route -> {
            boolean expanded = route != null;

            viewModel.routeStore.update(route, null);
            if (expanded) {
                // startUpdates fills the views at once and then refreshes them each second;
                // clearing the vehicle stops the ticker and turns following off, since there is
                // nothing left to follow.
                startUpdates();
            } else {
                stopUpdates();
                viewModel.followVehicle.setValue(false);
            }
            // Writes only on a real change, so the sheetExpanded observer does not run again for the
            // same value.
            if (viewModel.sheetExpanded.getValue() != expanded) {
                viewModel.sheetExpanded.setValue(expanded);
            }
        });
        // Code 200 refreshes the texts and then, like 204, restarts the countdown from now. Code 1
        // switches the bar to indeterminate, and other codes leave the bar as it is.
        viewModel.selectedTab.observe(fragment.getViewLifecycleOwner(), state -> {
            switch (state) {
                case 200:
                    updateRouteInfo();
                    updateCountdown();
                    // fall through
                case 204:
                    lastStartTime = System.currentTimeMillis();
                    setProgress(0);
                    break;
                case 1:
                    progressBar.setIndeterminate(true);
                    break;
            }
        });
        // Runs after every sheet state change and after onRouteShown. It acts only while the sheet
        // is expanded on a narrow screen, using the same offsets that the slide callback applies
        // at slideOffset 0.
        viewModel.mapReady.observe(fragment.getViewLifecycleOwner(), visible -> {
            if (sheetBehavior.getState() ==
                    BottomSheetBehavior.STATE_EXPANDED && !isWideScreen) {
                // The scale goes back to dy 0 when sheetExpanded is false but keeps its horizontal
                // offset.
                final float dy = viewModel.sheetExpanded.getValue() ? -(sheetLayout.getHeight() - 12 * density) : 0;
                final float dx = sheetLayout.getRight() - sheetLayout.getPaddingRight() - mapScaleView.getRight();
                mapScaleView.setTranslationY(dy);
                mapScaleView.setTranslationX(dx);
            }
        });
        // The scale fades in and out with controlsVisible; the slide callback checks the same
        // value, so a hidden scale is not moved.
        viewModel.controlsVisible.observe(fragment.getViewLifecycleOwner(), visible -> setViewVisible(mapScaleView, visible));
    }


    /**
     * Clears any running ticker first so that at most one interval runs. It draws once right away,
     * because the first tick only comes after a second, and then refreshes the status on the main
     * thread every second.
     */
    private void startUpdates() {
        stopUpdates();
        updateRouteInfo();
        updateCountdown();
        disposables.add(Observable
                .interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTick, RouteInfoSheet::onError));
    }

    private void stopUpdates() {
        disposables.clear();
    }

    /**
     * Toggles followVehicle. Turning it on also writes the vehicle's position to userLocation.
     */
    private void onCardClick(View view) {
        boolean followVehicle = !viewModel.followVehicle.getValue();
        viewModel.followVehicle.setValue(followVehicle);

        RouteArrival route = viewModel.selectedVehicle.getValue();
        // With no selected vehicle, following is still toggled but no position is written.
        if (followVehicle && route != null) {
            viewModel.userLocation.setValue(route.getPosition());
        }
    }

    /**
     * Opens the route dialog by its numeric id, passing the route's id. It returns true in every
     * case, so the long press is consumed even when no vehicle is selected.
     */
    private boolean onCardLongClick(View view) {
        RouteArrival route = viewModel.selectedVehicle.getValue();
        if (route == null) {
            return true;
        }
        final Bundle args = BaseFragment.createArgs(view);
        args.putLong("route_id", route.getRoute().getId());
        args.putBoolean("show_neutral_button", true);
        DialogManager.getInstance().showIfIdle(70, args);
        return true;
    }

    /**
     * Toggles the sign of routeRequest: with route id 12, taps give 12, then -12, then 12 again,
     * while a different route starts positive.
     */
    private void onContainerClick(View view) {
        RouteArrival route = viewModel.selectedVehicle.getValue();
        if (route != null && route.getRoute() != null) {
            long routeId = route.getRoute().getId();
            viewModel.routeRequest.setValue(viewModel.routeRequest.getValue() == routeId ? -routeId : routeId);
        }
    }

    /**
     * The new alpha animation replaces any alpha fade still running; at alpha 0 the view still
     * keeps its layout space.
     */
    private static void setViewVisible(MapScaleView mapControlView, Boolean visible) {
        mapControlView.clearAnimation();
        mapControlView.animate().setDuration(300).alpha(visible ? 1 : 0);
    }

    private void onTick(Long tick) {
        updateCountdown();
    }

    private static void onError(Throwable error) {
    }

    /**
     * Posted from updateRouteInfo, so mapReady is written after the current message, once the new
     * texts are set.
     */
    private void onRouteShown() {
        viewModel.mapReady.setValue(true);
    }


    /**
     * Moves the countdown to a fraction from 0 to 1 of its 10 s run, and only while the sheet is
     * expanded. From API 22 on, setCurrentFraction jumps straight to that point. Before that, the
     * run starts again from 300 with its duration cut to the time left; for example, 0.4 gives
     * 6000 ms.
     */
    private void setProgress(float value) {
        progressBar.setIndeterminate(false);
        // update progress only when visible
        if (viewModel.sheetExpanded.getValue()) {
            if (progressAnimator != null) {
                progressAnimator.cancel();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    progressAnimator.setCurrentFraction(value);
                } else {
                    progressAnimator.setDuration((long) ((1 - value) * 10_000));
                }
                progressAnimator.start();
            }
        }
    }

    /**
     * Fills every sheet view from selectedVehicle and needs both the vehicle and its route.
     * Without them it closes the sheet, unless viewModel.updating is true or the sheet is already
     * closed.
     */
    void updateRouteInfo() {
        RouteArrival routeInfo = viewModel.selectedVehicle.getValue();
        if (routeInfo != null && routeInfo.getRoute() != null) {

            titleView.setText(routeInfo.getTitle());
            subtitleView.setText(routeInfo.getSubtitle());

            int colorId = routeInfo.getRoute().getColorIndex();

            // A colour index of 0 or more picks the drawable named with that index, formatted with
            // Locale.US so the digits stay ASCII; a negative index uses the default background.
            int bgResId = colorId >= 0 ? UiUtils.getIdentifier(null,
                    String.format(Locale.US, "bg_rounded_all_%d", colorId), "drawable") : DrawableIds.bg_rounded_default;

            routeContainer.setBackgroundResource(bgResId);

            iconView.setImageResource(routeInfo.getRoute().getVehicleIconRes());
            routeNameView.setText(routeInfo.getRoute().getName());

            starButton.setAlpha(routeInfo.isHighlighted() ? 1f : 0.25f);
            starButton.setBackgroundResource(routeInfo.isHighlighted() ? DrawableIds.bg_star_active : DrawableIds.bg_rounded_default);
            badgeView.setVisibility(routeInfo.hasBadge() ? View.VISIBLE : View.GONE);

            alarmButton.setAlpha(routeInfo.isAlarmEnabled() ? 1f : 0.25f);
            alarmButton.setBackgroundResource(routeInfo.isAlarmEnabled() ? DrawableIds.bg_alarm_active : DrawableIds.bg_rounded_default);

            // Subtracts the map bearing so the arrow's angle is drawn relative to the rotated map;
            // the turn is animated over 200 ms.
            arrowView.animate()
                    .rotation(routeInfo.getBearing() - CityDisplayConfig.getMapBearing())
                    .setDuration(200);

            etaView.setText(routeInfo.hasEta() ? String.valueOf(routeInfo.getEta()) : etaView.getContext().getString(StringIds.eta_unavailable));

            boolean hideDelay;
            String delayText = routeInfo.getDelayText();

            hideDelay = (delayText == null || delayText.isEmpty());

            // delay
            int delayActual = routeInfo.getDelay();
            // The delay is in seconds, as the division by 60 below shows. Anything over 300
            // replaces the delay text and forces it visible: 900 shows 15 minutes, and anything
            // above 3600 uses the over-an-hour string.
            if (delayActual > 5 * 60) {
                // late for more than 5 min
                delayText = delayActual > 3_600 ?
                        context.getString(StringIds.delay_over_hour) :
                        String.format(
                                context.getString(StringIds.delay_minutes),
                                delayActual / 60
                        );
                hideDelay = false;
            }

            delayView.setVisibility(hideDelay ? View.GONE : View.VISIBLE);
            if (!hideDelay) {
                delayView.setText(UiUtils.formatText(delayText));
            }

            noteView.setVisibility(
                    routeInfo.getNote() == null || routeInfo.getNote().isEmpty() ?
                            View.GONE : View.VISIBLE);

            noteView.setText(routeInfo.getNote());

            // notify once the data is shown
            rootView.post(this::onRouteShown);
        } else {
            if (!viewModel.updating && viewModel.sheetExpanded.getValue()) {
                viewModel.sheetExpanded.setValue(false);
            }
        }
    }

    /**
     * Shows how long ago the vehicle data was stamped. Up to 3 minutes shows seconds, up to 10
     * minutes shows whole minutes, and past that the long-ago text. For example, 125000 ms shows
     * 125 seconds, 200000 ms shows 3 minutes, and exactly 180000 ms still shows 180 seconds.
     */
    void updateCountdown() {
        RouteArrival routeInfo = viewModel.selectedVehicle.getValue();
        if (routeInfo != null && routeInfo.getRoute() != null) {
            // time since the last update
            long elapsedTime = UiUtils.now() - routeInfo.getTimestamp();

            String status;
            if (elapsedTime > 10 * 60 * 1_000L) {
                status = context.getString(StringIds.updated_long_ago);
            } else {
                if (elapsedTime > 3 * 60 * 1_000L) {
                    status = String.format(context.getString(StringIds.updated_minutes_ago),
                            elapsedTime / (60 * 1_000));
                } else {
                    status = String.format(context.getString(StringIds.updated_seconds_ago),
                            elapsedTime / 1_000);
                }
            }
            countdownView.setText(status);

            // The status colour goes by age: up to 20 s is fresh, up to 40 s is stale, and older
            // is old, so 30000 ms gives stale.
            int colorId;

            // if data was obtained recently
            if (elapsedTime <= 20_000) {
                colorId = DrawableIds.bg_status_fresh;
            } else {
                if (elapsedTime <= 40_000) {
                    colorId = DrawableIds.bg_status_stale;
                } else {
                    colorId = DrawableIds.bg_status_old;
                }
            }
            statusContainer.setBackgroundResource(colorId);
        } else {
            if (!viewModel.updating && viewModel.sheetExpanded.getValue()) {
                viewModel.sheetExpanded.setValue(false);
            }
        }
    }

    /**
     * Must be called when the fragment's view goes away, because the observers stop with the view
     * lifecycle but the ticker does not.
     */
    void onDestroyView() {
        stopUpdates();
    }
}
