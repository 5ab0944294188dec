/*
 * Runs the main screen: a navigation drawer over a content frame that swaps among the tracking,
 * routes, search and stops fragments by numeric page id. onCreate sends the user to the city
 * chooser when no city is stored. Otherwise it selects that city, builds the drawer from its data,
 * attaches the shared DialogManager to the fragment manager and passes the launch intent to
 * handleIntent to pick a page. Drawer items, intent extras and back presses all lead to showPage,
 * but the current page number changes only through setCurrentPage, which also recolors the status
 * bar, or through saved-state restore. Dialogs are requested from DialogManager by numeric id,
 * broadcast messages arrive over EventBus while the activity is started, and Play in-app updates
 * are checked in onCreate when due and re-checked on every resume.
 */
package ua.in.citybus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.ColorIds;
import common.DrawableIds;
import common.LayoutIds;
import common.StringIds;
import common.ThemeIds;
import common.ViewIds;

import java.util.Locale;

import dialogs.BaseFragment;

import events.ConfigChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.routes.VehicleTypeTabsFragment;
import app.search.SearchFragment;
import app.state.MapViewModel;
import app.state.TrackingFragment;
import app.stops.StopsFragment;

import com.google.android.gms.maps.MapsInitializer;

import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.City;

import ads.Analytics;
import ads.AdsManager;
import ads.AppPreferences;
import ads.DialogManager;
import ads.UiUtils;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * onActivityResult compares against this code and shows the city-changed toast when the result
     * is RESULT_OK.
     */
    private static final int CITY_CHOOSER_REQUEST_CODE = 5001;
    private DrawerLayout drawerLayout;
    private FragmentManager fragmentManager;
    /**
     * Page id of the visible screen: 1 tracking, 2 routes, 3 search, 5 stops, matching showPage.
     * It is saved under "current_page" and read by back handling, ad-block filtering and the
     * status bar color.
     */
    private int currentPage;
    private ShowcaseTutorial showcaseHelper;
    private AppUpdateManager appUpdateManager;
    /**
     * Kept as one instance in a field so that onDestroy unregisters the same listener that the
     * flexible update flow registered.
     */
    private final InstallStateUpdatedListener installListener = this::onInstallStateUpdate;
    /**
     * Time of the previous back press on page 1; a second press less than 3500 ms later exits.
     */
    private long lastBackPressTime = 0;
    private AdsManager adsManager;

    /**
     * Must run after a city is selected, because it reads the current city for the header logo
     * (loaded with a placeholder until ready) and for a bottom-right to top-left gradient built
     * from the city's two colors. It also hides the change-city item unless multi-city is enabled.
     */
    private void initNavigationDrawer() {
        drawerLayout = findViewById(ViewIds.drawer_layout);
        NavigationView navigationView = findViewById(ViewIds.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        if (!Analytics.isMultiCityEnabled()) {
            navigationView.getMenu().findItem(ViewIds.nav_change_city).setVisible(false);
        }

        ImageView headerImage = navigationView.getHeaderView(0).findViewById(ViewIds.nav_header_logo);
        City currentCity = CityBusApplication.getCurrentCity();
        Glide.with(this)
                .load(currentCity.getLogoUrl())
                .placeholder(DrawableIds.drawer_logo_placeholder)
                .into(headerImage);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BR_TL,
                new int[]{currentCity.getColorStartValue(),
                        currentCity.getColorEndValue()});
        navigationView.getHeaderView(0).setBackground(gradientDrawable);

        // These listeners sit on the items' action views, so each action widget has its own
        // handler, separate from the item selection in onNavigationItemSelected.
        navigationView.getMenu().findItem(ViewIds.nav_favourites)
                .getActionView().setOnClickListener(this::onCityActionClick);
        navigationView.getMenu().findItem(ViewIds.nav_change_city)
                .getActionView().setOnClickListener(v -> openCityChooser(currentCity, v));
        navigationView.getMenu().findItem(ViewIds.nav_support)
                .getActionView().setOnClickListener(this::showSupportDialog);

        // The subscriptions entry shows only when subscriptions are enabled, and it switches to
        // the "my subscription" title when fast init is off.
        MenuItem subscriptionsItem = navigationView.getMenu().findItem(ViewIds.nav_subscriptions);
        subscriptionsItem.setVisible(Analytics.isSubscriptionsEnabled());
        if (!AppPreferences.isFastInitEnabled()) {
            subscriptionsItem.setTitle(StringIds.drawer_my_subscription);
        }
    }

    /**
     * Reuses a fragment already registered under the tag, otherwise creates one through its no-arg
     * constructor, then replaces the content frame and pushes a back stack entry named by the tag.
     * It returns without effect while finishing, before onCreate assigns fragmentManager, or after
     * state is saved, where a commit would throw IllegalStateException.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass, String tag) {
        if (isFinishing() || fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        // If the fragment cannot be created, the exception is only printed, no transaction runs
        // and the visible page stays as it was.
        if (fragment == null) {
            try {
                fragment = fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Every successful call adds a back stack entry, even when the same tag is shown again;
        // onBackPressed uses the entry count to decide when to fall back to page 1.
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .replace(ViewIds.content_frame, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    /**
     * The snackbar stays until it is acted on; its restart action calls completeUpdate to install
     * the downloaded flexible update.
     */
    private void showUpdateSnackbar() {
        Snackbar snack = Snackbar.make(findViewById(ViewIds.coordinator),
                getString(StringIds.update_downloaded),
                Snackbar.LENGTH_INDEFINITE);
        snack.setAction(getString(StringIds.update_restart), this::onUpdateSnackbarClick);
        snack.show();
    }

    /**
     * cityId 0 takes the global broadcast from Analytics; any other id parses the current city's
     * broadcast message. Bundle.getInt reads a missing "id" or "timeout" as 0. AppPreferences
     * decides from id, timeout and city whether the message is due, and after it is enqueued it is
     * marked shown for that city.
     */
    private void showPendingNotification(long cityId) {
        Bundle broadcast;
        if (cityId == 0) {
            broadcast = Analytics.getDefaultBroadcast();
        } else {
            broadcast = CityBusApplication.getCurrentCity().parseBroadcastMessage();
        }

        if (broadcast != null) {
            int messageId = broadcast.getInt("id");
            int timeout = broadcast.getInt("timeout");

            if (AppPreferences.shouldShowBroadcast(messageId, timeout, cityId)) {
                broadcast.putInt("resource_icon", DrawableIds.ic_message);
                DialogManager.getInstance().enqueue(40, broadcast, 1);
                AppPreferences.markBroadcastShown(messageId, cityId);
            }
        }
    }

    private void applyStatusBarColor(final int currentPage) {
        // Pages 1 and 5 use ColorIds.status_bar_map. Every other page clears the light status bar
        // flag and uses ColorIds.status_bar_default.
        final boolean blackStatusBar = currentPage == 1 || currentPage == 5;
        final Window window = MainActivity.this.getWindow();

        // Only non-map pages clear the light status bar flag; on pages 1 and 5 the flag keeps
        // whatever state it had.
        if (!blackStatusBar) {
            UiUtils.setLightStatusBar(window, false);
        }

        window.setStatusBarColor(getResources().getColor(blackStatusBar ?
                ColorIds.status_bar_map : ColorIds.status_bar_default));
    }

    /**
     * Called from onCreate, which matters because registerForActivityResult must run before the
     * activity reaches STARTED. startUpdateFlow runs only on a successful info query; a failed
     * query starts nothing.
     */
    private void setupAppUpdate() {
        ActivityResultLauncher<IntentSenderRequest> updateLauncher =
                registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                        MainActivity::onUpdateResult);
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                appUpdateInfo -> startUpdateFlow(updateLauncher, appUpdateInfo));
    }

    /**
     * A "page_id" extra of any type is parsed through its string form, so both "3" and 3 open page
     * 3, and a non-numeric value makes parseInt throw NumberFormatException. With "dialog" also
     * present, dialog 20 is requested, and the method returns before the page 1 default. A
     * notification payload with "title" and "message" is logged and shown as dialog 40 with a
     * message icon, and page 1 then opens, as it does for an intent with no extras.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (extras.containsKey("page_id")) {
                // The page is opened before the optional dialog is requested.
                showPage(Integer.parseInt(String.valueOf(extras.get("page_id"))));

                if (extras.containsKey("dialog")) {
                    DialogManager.getInstance().showIfIdle(20, null);
                }
                return;
            } else if (extras.containsKey("title") && extras.containsKey("message")) {
                FirebaseAnalytics.getInstance(getApplicationContext())
                        .logEvent("notification_opened", null);
                extras.putInt("resource_icon", DrawableIds.ic_message);
                DialogManager.getInstance().showIfIdle(40, extras);
            }
        }

        showPage(1);
    }

    /**
     * Shows dialog 50 instead of finishing only when every condition holds: the tracking fragment
     * exists, likes are enabled, the interval is due, and the map has no active filters. In that
     * case the activity stays open. Otherwise it finishes.
     */
    private void exitApp() {
        TrackingFragment trackingFragment =
                (TrackingFragment) fragmentManager.findFragmentByTag("tracking_fragment");

        if (trackingFragment != null) {
            City cityData = CityBusApplication.getCurrentCity();
            long intervalMillis;

            if (Analytics.isLikesEnabled()) {
                // Multi-city builds take the like interval from the current city; single-city
                // builds use the remote default.
                if (Analytics.isMultiCityEnabled()) {
                    intervalMillis = cityData.getLikesIntervalMillis();
                } else {
                    intervalMillis = Analytics.getLikesIntervalDefault();
                }

                if (AppPreferences.shouldShowLikeDialog(intervalMillis)) {
                    // The model is scoped to the tracking fragment as its owner, so it is looked
                    // up there rather than on the activity.
                    MapViewModel model = new ViewModelProvider(trackingFragment)
                            .get(MapViewModel.class);

                    if (!model.hasActiveFilters()) {
                        DialogManager.getInstance().showIfIdle(50, null);
                        return;
                    }
                }
            }
        }

        finish();
    }

    private void startUpdateFlow(ActivityResultLauncher<IntentSenderRequest> updateLauncher,
                                 AppUpdateInfo appUpdateInfo) {
        // The check time is recorded before any decision, so it is stored even when no update is
        // available or none starts.
        AppPreferences.setAppUpdateLastChecked(System.currentTimeMillis());

        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            // Compare major versions of the installed (3700) and the available version codes
            int currentMajor = Math.floorDiv(3700, 100);
            // Example: an available code of 3905 gives major 39 against the installed 37, so the
            // difference is 2.
            int availableMajor = Math.floorDiv(appUpdateInfo.availableVersionCode(), 100);
            int majorVersionDiff = availableMajor - currentMajor;

            // Play returns null staleness when it has no age for the update; in that case no flow
            // starts.
            Integer stalenessDays = appUpdateInfo.clientVersionStalenessDays();
            if (stalenessDays != null) {
                // Immediate when 300 or more days stale, or 30 or more days with a major
                // difference above 1. For example, 45 days with a difference of 2 is immediate,
                // and 45 days with a difference of 1 starts nothing. At 120 days with a difference
                // of 1 the update is flexible if allowed. When immediate is not allowed, the
                // flexible branch is still tried.
                if ((stalenessDays >= 300
                        || stalenessDays >= 30 && majorVersionDiff > 1)
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                            updateLauncher,
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                } else if (stalenessDays >= 100
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                            updateLauncher,
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build());
                    // Only the flexible path registers installListener, which shows the restart
                    // snackbar once the download finishes.
                    appUpdateManager.registerListener(installListener);
                }
            }
        }
    }

    /**
     * With no selected routes only a toast appears; otherwise dialog 30 opens with arguments built
     * from the tapped view.
     */
    private void onCityActionClick(View v) {
        boolean selectedEmpty = CityBusApplication.getInstance().getSelectedRoutes().isEmpty();

        if (selectedEmpty) {
            UiUtils.showToast(this,
                    getString(StringIds.favourite_no_routes),
                    Toast.LENGTH_SHORT);
        } else {
            Bundle args = BaseFragment.createArgs(v);
            DialogManager.getInstance().showIfIdle(30, args);
        }
    }

    /**
     * Passes the current city id to the chooser and finishes this activity, so the chooser
     * replaces it rather than sitting on top of it.
     */
    private void openCityChooser(City currentCity, View v) {
        Intent intent = new Intent(MainActivity.this, CitiesActivity.class);
        intent.putExtra("city_id", currentCity.getId());
        startActivity(intent);
        finish();
    }

    /**
     * Builds dialog 40 arguments from string resources: icon, title, message, and a neutral button
     * labelled and linked from the support strings.
     */
    private void showSupportDialog(View v) {
        Bundle args = BaseFragment.createArgs(v);
        args.putInt("resource_icon", DrawableIds.ic_support);
        args.putInt("resource_title", StringIds.support_title);
        args.putString("neutral_button_name", getString(StringIds.support_button));
        args.putString("neutral_button_url", getString(StringIds.support_url));
        args.putString("message", getString(StringIds.support_message));
        DialogManager.getInstance().showIfIdle(40, args);
    }

    /**
     * Passed to ShowcaseTutorial in onCreate as its callback; it clears the updating flag on the
     * tracking fragment's map model when that fragment exists.
     */
    private void resetTrackingFragment() {
        Fragment fragment = fragmentManager.findFragmentByTag("tracking_fragment");

        if (fragment instanceof TrackingFragment) {
            MapViewModel model = new ViewModelProvider(fragment).get(MapViewModel.class);
            model.updating = false;
        }
    }

    /**
     * The route filter changes only while page 1 is current and a TrackingFragment fills the
     * content frame. The ad_blocked event is logged on any page whenever the state is blocked.
     */
    public void onAdBlockStateChanged(boolean isBlocked) {
        if (currentPage == 1 && fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentById(ViewIds.content_frame);

            if (fragment instanceof TrackingFragment) {
                ((TrackingFragment) fragment).setRouteFilter(isBlocked);
            }
        }

        if (isBlocked) {
            FirebaseAnalytics.getInstance(getApplicationContext())
                    .logEvent("ad_blocked", null);
        }
    }

    /**
     * Does nothing when ads are disabled, because adsManager is then never created.
     */
    public void showInterstitialAd() {
        if (adsManager != null) {
            adsManager.onResume();
        }
    }

    /**
     * showPage never changes currentPage; it changes only here or when onCreate restores it from
     * saved state.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        applyStatusBarColor(currentPage);
    }

    /**
     * Ids 1, 2, 3 and 5 map to a fragment class and tag; any other id, such as 4, is ignored. The
     * "tracking_fragment" tag is also looked up by exitApp and resetTrackingFragment.
     */
    public void showPage(int pageId) {
        switch (pageId) {
            case 1:
                showFragment(TrackingFragment.class, "tracking_fragment");
                break;

            case 2:
                showFragment(VehicleTypeTabsFragment.class, "routes_fragment");
                break;

            case 3:
                showFragment(SearchFragment.class, "search_fragment");
                break;

            case 5:
                showFragment(StopsFragment.class, "stops_fragment");
                break;
        }
    }

    public void shareApp() {
        // Any exception from logging or from launching the chooser is swallowed, so sharing can
        // fail without a message.
        try {
            FirebaseAnalytics.getInstance(getApplicationContext())
                    .logEvent("share", null);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(getString(StringIds.share_type));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.share_subject));
            // The package name is formatted into the share text string.
            intent.putExtra(Intent.EXTRA_TEXT, getString(StringIds.share_text, "ua.in.citybus.lutsk"));
            startActivity(Intent.createChooser(intent, getString(StringIds.share_title)));
        } catch (Exception ignored) {
        }
    }

    public void setDrawerOpen(boolean open) {
        if (open) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Every branch falls through to closing the drawer and returning true, including the
     * change-city and exit items that finish the activity.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == ViewIds.nav_routes) {
            showPage(2);
        } else if (itemId == ViewIds.nav_search) {
            showPage(3);
        } else if (itemId == ViewIds.nav_stops) {
            showPage(5);
        } else if (itemId == ViewIds.nav_favourites) {
            DialogManager.getInstance().showIfIdle(20, null);
        } else if (itemId == ViewIds.nav_change_city) {
            // Unlike the change-city action view, this path passes no city id to the chooser.
            startActivity(new Intent(this, CitiesActivity.class));
            finish();
        } else if (itemId == ViewIds.nav_settings) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        } else if (itemId == ViewIds.nav_share) {
            shareApp();
        } else if (itemId == ViewIds.nav_feedback) {
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
        } else if (itemId == ViewIds.nav_subscriptions) {
            Intent intent = new Intent(this, SubscriptionsActivity.class);
            intent.putExtra("caller", 1);
            startActivity(intent);
        } else if (itemId == ViewIds.nav_support) {
            // No dialog is requested once the fragment manager has saved its state.
            if (!fragmentManager.isStateSaved()) {
                DialogManager.getInstance().showIfIdle(10, null);
            }
        } else if (itemId == ViewIds.nav_exit) {
            exitApp();
        }
        
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event) {
        // global notification
        showPendingNotification(0);
        // Runs after the global broadcast, so both the global and the stored city's messages can
        // be enqueued from one event. Events arrive only between registration in onStart and
        // unregistration in onStop.
        showPendingNotification(AppPreferences.getCityId());
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public ShowcaseTutorial getShowcaseHelper() {
        return showcaseHelper;
    }

    @Override
    protected void attachBaseContext(final Context context) {
        // Wraps the base context in the stored language before any resources load; "default" keeps
        // the system locale.
        final String language = AppPreferences.getAppLanguage();
        final Context newContext = language.equals("default") ? context
                : UiUtils.setLocale(context, new Locale(language));
        super.attachBaseContext(newContext);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CITY_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            UiUtils.showToast(this,
                    getString(StringIds.city_changed),
                    Toast.LENGTH_SHORT);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in order: an open drawer closes first; otherwise the fragment
        // in the frame gets handleBack. The activity acts only when that returns false, and it
        // does nothing when the frame is empty.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            final common.BaseFragment fragmentById =
                    (common.BaseFragment) fragmentManager.findFragmentById(ViewIds.content_frame);
            if (fragmentById != null && !fragmentById.handleBack()) {
                //when showcase view is active, ignore back button presses.
                if (!ShowcaseTutorial.isSkipped()) {
                    return;
                }

                // Example: a launch with page_id 2 leaves routes as the single entry, so back
                // opens tracking instead of emptying the frame. With more entries and a page other
                // than 1, the default back pops the stack.
                if (fragmentManager.getBackStackEntryCount() == 1
                        && currentPage != 1) {
                    showPage(1);
                } else if (currentPage == 1) {
                    // Press back twice to exit
                    long quitTime = System.currentTimeMillis();
                    long timeout = 3500;

                    // Example: presses at 10000 and 12000 ms are 2000 ms apart, so the app exits.
                    // A press at 14000 ms after 10000 only shows the toast and becomes the new
                    // reference time.
                    if (quitTime - lastBackPressTime < timeout) {
                        exitApp();
                    } else {
                        Toast.makeText(this, StringIds.PRESS_BACK_AGAIN, Toast.LENGTH_LONG).show();
                        lastBackPressTime = quitTime;
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and overlay are applied before super.onCreate, so the first layout inflation uses
        // them.
        setTheme(AppPreferences.getAppStyle() == 1 ? ThemeIds.Theme_CityBus_Home : ThemeIds.Theme_CityBus_Home_Light);
        getTheme().applyStyle(ThemeIds.ThemeOverlay_CityBus_Home, true);
        super.onCreate(savedInstanceState);

        // redirect to cities activity if not selected yet
        if (!AppPreferences.hasCitySelected()) {
            Intent intent = new Intent(this, CitiesActivity.class);
            startActivity(intent);
            finish();
            return;
        } else {
            // The city is selected before the drawer is built, because initNavigationDrawer reads
            // the current city.
            long cityId = AppPreferences.getCityId();
            CityBusApplication.selectCityById(cityId);
        }

        // The layout extends under the status bar, which applyStatusBarColor then colors per page.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(LayoutIds.activity_main);
        MapsInitializer.initialize(getApplicationContext());

        if (AppPreferences.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        initNavigationDrawer();
        // Assigned before handleIntent, because showFragment returns early while fragmentManager
        // is null.
        fragmentManager = getSupportFragmentManager();
        DialogManager.getInstance().attach(fragmentManager);
        showcaseHelper = new ShowcaseTutorial(this, this::resetTrackingFragment);

        // A fresh launch routes the intent. On recreation the fragment manager restores the
        // fragments itself and only the page number is read back.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            currentPage = savedInstanceState.getInt("current_page");
        }

        CityBusApplication.getInstance().fetchRemoteConfig(true);

        if (Analytics.isAdsEnabled()) {
            // adsManager exists only when ads are enabled, and every later use checks it for null.
            adsManager = new AdsManager(this);
            adsManager.requestConsentInfo();
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        firebaseAnalytics.setUserProperty("last_opened_date",
                UiUtils.formatDate("dd.MM.yy HH:mm", System.currentTimeMillis()));
        firebaseAnalytics.setUserProperty("app_version", String.valueOf(3700));

        // The notification permission exists from Android 13 (Tiramisu) on. It is requested only
        // when not yet granted, and the result is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    MainActivity::onPermissionResult)
                    .launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // check for new app version
        if (AppPreferences.isAppUpdateDue()) {
            setupAppUpdate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate and onStart set up: the dialog manager attachment, ads, the
        // install listener and any open showcase.
        DialogManager.getInstance().detach(fragmentManager);

        if (adsManager != null) {
            adsManager.onDestroy();
        }

        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installListener);
        }

        if (showcaseHelper != null) {
            showcaseHelper.dismissShowcases();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appUpdateManager != null) {
            // Re-queried on every resume, so a flexible update that finished downloading while the
            // app was in the background still shows the restart snackbar.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onFlexibleUpdateState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("current_page", currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus registration is paired with unregister in onStop, so config events reach only a
        // started activity.
        EventBus.getDefault().register(this);
        DialogManager.getInstance().attach(getSupportFragmentManager());

        if (adsManager != null) {
            adsManager.refreshDelayed();
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);

        if (adsManager != null) {
            adsManager.cancelScheduledReload();
        }
        super.onStop();
    }

    private static void onPermissionResult(Boolean isGranted) {
    }

    private void onFlexibleUpdateState(AppUpdateInfo appUpdateInfo) {
        // Called from onResume's update query; shows the snackbar only for a download that has
        // completed.
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    }

    private static void onUpdateResult(ActivityResult result) {
    }

    private void onUpdateSnackbarClick(View view) {
        // Play installs the downloaded flexible update and restarts the app.
        appUpdateManager.completeUpdate();
    }

    private void onInstallStateUpdate(InstallState installState) {
        // Receives progress from the flexible flow registered in startUpdateFlow and reacts only
        // to a finished download.
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    }
}
