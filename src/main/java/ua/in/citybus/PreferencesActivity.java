/*
 * Shows the settings screen and connects single preferences to live app behaviour. The activity
 * applies the saved language before any view exists and picks a theme from the stored style. It
 * adds a PreferencesFragment only on a fresh start. The fragment inflates the preference XML and
 * then changes several entries: it draws a sample marker icon, swaps the zoom threshold item for a
 * MapPreference, and removes or links the subscriptions entry. It also sets change listeners that
 * push new values into Route, ShowcaseTutorial, AppCompatDelegate and the animation toggles. Back
 * and the toolbar Up item both leave through returnToMain.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import resources.ColorIds;
import resources.LayoutIds;
import resources.RemoteConfigDefaults;
import resources.StringIds;
import resources.ThemeIds;
import resources.ViewIds;

import java.util.Locale;

import ua.in.citybus.materialshowcaseview.ShowcaseTutorial;
import ua.in.citybus.model.Route;
import ua.in.citybus.preferences.MapPreference;

import ads.Analytics;
import ads.BitmapUtils;
import ads.AppPreferences;
import ads.UiUtils;

public class PreferencesActivity extends AppCompatActivity {
    /**
     * Logs tutorial_reset when the tutorial is marked as shown, then starts MainActivity with
     * CLEAR_TOP, which finishes the activities above an existing MainActivity in the task, this
     * one included.
     */
    private void returnToMain() {
        if (AppPreferences.isTutorialShown()) {
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                    .logEvent("tutorial_reset", null);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale has to be set here, before onCreate inflates anything. The value default
        // keeps the system language; any other value is used as a language code.
        String lang = AppPreferences.getAppLanguage();
        Context localizedContext = !lang.equals("default") ? UiUtils.setLocale(base, new Locale(lang)) : base;
        super.attachBaseContext(localizedContext);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling entirely, so back always goes through returnToMain.
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate and setContentView, or the inflated layout
        // keeps the manifest theme.
        if (AppPreferences.getAppStyle() == 1) {
            setTheme(ThemeIds.preferencesTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.preferencesActivity);

        // On recreation the fragment manager restores the existing fragment; replacing it again
        // here would discard that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ViewIds.preferencesContainer, new PreferencesFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Analytics.logScreen(this, "preferences");
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Lets the toolbar's Up item reach onOptionsItemSelected below.
            setHasOptionsMenu(true);
            setPreferencesFromResource(RemoteConfigDefaults.preferences, rootKey);
            // Builds a preview marker: makeIcon draws the label 126, and renderMarker wraps it in
            // the marker colour from resources.
            BitmapUtils iconFactory = new BitmapUtils(getContext(),
                    28, 2.5f, 2f, 5, true);
            iconFactory.setStyle(1);
            Bitmap bitmap = iconFactory.makeIcon("126");
            bitmap = BitmapUtils.renderMarker(bitmap, ContextCompat.getColor(getContext(),
                    ColorIds.markerColor), 90, 20, false, true);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            Preference markerCustomize = findPreference("marker_customize");
            markerCustomize.setIcon(drawable);
            markerCustomize.setOnPreferenceClickListener(this::openMarkerCustomizer);
            PreferenceCategory category = findPreference("preferences_category_tracking");
            // The XML entry is removed and a MapPreference is added under the same key, so the
            // float already stored for tracking_zoom_threshold carries over.
            category.removePreference(findPreference("tracking_zoom_threshold"));
            Preference zoomPreference = new MapPreference(getActivity());
            zoomPreference.setKey("tracking_zoom_threshold");
            zoomPreference.setTitle(StringIds.trackingZoomThreshold);
            // Must match the 16f fallback in formatZoomSummary.
            zoomPreference.setDefaultValue(16f);
            category.addPreference(zoomPreference);
            // Set after addPreference so the key smart_view_enabled can be found in the attached
            // hierarchy. The zoom item is disabled whenever that preference disables its
            // dependents.
            zoomPreference.setDependency("smart_view_enabled");
            zoomPreference.setIconSpaceReserved(false);
            zoomPreference.setSummaryProvider(PreferencesFragment::formatZoomSummary);

            // When subscriptions are off, the entry is removed from the screen; otherwise a click
            // opens SubscriptionsActivity.
            if (!Analytics.isSubscriptionsEnabled()) {
                getPreferenceScreen().removePreference(findPreference("subscriptions"));
            } else {
                Preference subscriptions = findPreference("subscriptions");
                subscriptions.setOnPreferenceClickListener(this::openSubscriptions);
            }
            Preference polylineWidth = findPreference("key_polyline_width");
            // The default width is 4 dp in pixels, truncated to int: a density of 2.75 gives 11.0,
            // stored as 11.
            polylineWidth.setDefaultValue((int) (UiUtils.getDensity(getContext()) * 4f));
            polylineWidth.setOnPreferenceChangeListener(PreferencesFragment::onPolylineWidthChanged);
            findPreference("tutorial")
                    .setOnPreferenceChangeListener(PreferencesFragment::onTutorialChanged);
            findPreference("app_theme")
                    .setOnPreferenceChangeListener(PreferencesFragment::onThemeChanged);
            Preference smoothAnimation = findPreference("smooth_animation_enabled");
            Preference animationFps = findPreference("animation_framerate");

            // Smooth animation and frame rate only apply in draw mode 2. They start disabled in
            // any other mode, and onDrawModeChanged keeps them in step after that.
            if (AppPreferences.getDrawMode() != 2) {
                smoothAnimation.setEnabled(false);
                animationFps.setEnabled(false);
            }
            findPreference("draw_mode").setOnPreferenceChangeListener((p, v) -> onDrawModeChanged(smoothAnimation, animationFps, p, v));
        }

        private boolean openMarkerCustomizer(Preference preference) {
            startActivity(new Intent(CityBusApplication.getInstance(), MarkerCustomizePreferenceActivity.class));
            return true;
        }

        /**
         * Reads the value straight from AppPreferences, with 16f when unset, and formats it with
         * one decimal in the current locale. For example 17 becomes 17.0, or 17,0 where a comma is
         * the decimal separator.
         */
        private static CharSequence formatZoomSummary(Preference preference) {
            String currentSummary = AppPreferences.getPreferences()
                    .getFloat(preference.getKey(), 16f) + "";
            return String.format(Locale.getDefault(), "%.1f", Float.parseFloat(currentSummary));
        }

        private boolean openSubscriptions(Preference preference) {
            Intent intent = new Intent(CityBusApplication.getInstance(), SubscriptionsActivity.class);
            // caller 2 marks the settings screen as the opener. In SubscriptionsActivity only
            // caller 1 makes back restart MainActivity after a purchase.
            intent.putExtra("caller", 2);
            startActivity(intent);
            return true;
        }

        private static boolean onPolylineWidthChanged(Preference p, Object v) {
            // Returning true lets the preference save the new value. The value arrives as an
            // Integer and is applied to Route right away.
            Route.setPolylineWidth((Integer) v);
            return true;
        }

        /**
         * Like the other listeners here, it returns true, so the toggled value is both saved and
         * applied.
         */
        private static boolean onTutorialChanged(Preference p, Object v) {
            ShowcaseTutorial.setAllStatuses((Boolean) v);
            return true;
        }

        private static boolean onThemeChanged(Preference p, Object v) {
            // 1 forces light and 2 forces dark. Anything else follows the system setting on
            // Android 10 and later, and follows battery saver below that. setDefaultNightMode also
            // recreates running AppCompat activities, so the change shows at once.
            switch ((String) v) {
                case "1":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "2":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                    }
            }
            return true;
        }

        private static boolean onDrawModeChanged(Preference smoothAnimation,
                                                 Preference animationFps, Preference p, Object v) {
            // v is the new value, not yet saved, so the toggles are set from it rather than from
            // AppPreferences. Choosing 2 enables both toggles; any other mode disables them.
            boolean isPermanentMode = v.equals("2");
            smoothAnimation.setEnabled(isPermanentMode);
            animationFps.setEnabled(isPermanentMode);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The Up arrow takes the same route as back instead of the default parent navigation.
            if (item.getItemId() == android.R.id.home) {
                ((PreferencesActivity) getActivity()).returnToMain();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
