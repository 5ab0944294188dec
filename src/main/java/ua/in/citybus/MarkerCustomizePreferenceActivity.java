/*
 * Previews the vehicle map marker while the user edits its appearance preferences. The activity
 * hosts MarkerPreferencesFragment for the stored settings, plus two custom seek bars that only
 * drive the preview's bearing and speed. A change from either source ends in updatePreview, which
 * draws a marker labelled "126" with the current settings. Marker size, speed multiplier,
 * zero-speed angle and the pointer flag are set through static BitmapUtils members, so they hold
 * process-wide. Ring width goes through this activity's markerRenderer instance.
 */
package ua.in.citybus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import common.ColorIds;
import common.LayoutIds;
import common.RemoteConfigDefaults;
import common.ViewIds;

import java.util.Locale;

import ua.in.citybus.preferences.FloatSeekBarPreference;
import ua.in.citybus.views.CustomSeekBar;

import ads.AppPreferences;
import ads.BitmapUtils;
import ads.UiUtils;

public class MarkerCustomizePreferenceActivity extends AppCompatActivity {

    private CustomSeekBar speedSeekBar;
    private CustomSeekBar bearingSeekBar;
    private View previewView;
    /**
     * Builds the label icon and reports the icon size used to size the square preview.
     */
    private BitmapUtils markerRenderer;

    @Override
    protected void attachBaseContext(Context context) {
        final String language = AppPreferences.getAppLanguage();
        // "default" keeps the system locale; any other stored language wraps the context before
        // resources load.
        final Context newContext = language.equals("default") ? context
                : UiUtils.setLocale(context, new Locale(language));
        super.attachBaseContext(newContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_marker_customize);
        // The fragment's listeners reach this activity through getActivity and check it for null,
        // so preference callbacks can arrive before or after it is attached.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ViewIds.marker_preferences_container, new MarkerPreferencesFragment())
                .commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        speedSeekBar = findViewById(ViewIds.marker_preview_speed);
        speedSeekBar.setOnValueChangeListener(this::onSpeedSeekBarChanged);
        bearingSeekBar = findViewById(ViewIds.marker_preview_bearing);
        bearingSeekBar.setOnValueChangeListener(this::onBearingSeekBarChanged);
        previewView = findViewById(ViewIds.marker_preview);
        markerRenderer = new BitmapUtils(this);
        markerRenderer.setScale(1);
        // Runs last because updatePreview reads both seek bars and the preview view found above.
        loadSettings();
    }

    /**
     * Up goes back to the settings screen this editor was opened from.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The size is set statically in dp first, and the renderer's icon size is read afterwards, so
     * the square preview matches the new size.
     */
    private void setMarkerSize(int dpSize) {
        BitmapUtils.setMarkerSize(dpSize);
        ViewGroup.LayoutParams params = previewView.getLayoutParams();
        params.height = markerRenderer.getIconSize();
        params.width = markerRenderer.getIconSize();
        previewView.setLayoutParams(params);
    }

    private void setRingWidth(float ringWidth) {
        markerRenderer.applyRingWidth(ringWidth, 1);
    }

    private void setSpeedMultiplier(float speedMultiplier) {
        BitmapUtils.setSpeedMultiplier(speedMultiplier);
    }

    private void setZeroSpeedAngle(int zeroSpeedAngle) {
        BitmapUtils.setZeroSpeedAngle(zeroSpeedAngle);
    }

    /**
     * Only size and ring width are read from preferences here; the speed multiplier, zero-speed
     * angle and pointer flag keep whatever BitmapUtils already holds.
     */
    private void loadSettings() {
        setMarkerSize(AppPreferences.getMarkerSize());
        setRingWidth(AppPreferences.getMarkerRingWidth());
        updatePreview();
    }

    /**
     * The passed values are ignored; updatePreview reads the normalized values from both seek bars
     * directly.
     */
    private void onSpeedSeekBarChanged(SeekBar seekBar, int value, float normalizedValue) {
        updatePreview();
    }

    private void onBearingSeekBarChanged(SeekBar seekBar, int value, float normalizedValue) {
        updatePreview();
    }

    /**
     * Re-applies all five stored settings to the renderer. Setting preference values in code does
     * not invoke their change listeners, so onResetClicked relies on this method to update the
     * preview.
     */
    private void resetDefaults() {
        setMarkerSize(AppPreferences.getMarkerSize());
        setRingWidth(AppPreferences.getMarkerRingWidth());
        BitmapUtils.setSpeedMultiplier(AppPreferences.getMarkerSpeedMultiplier());
        BitmapUtils.setZeroSpeedAngle(AppPreferences.getMarkerZeroSpeedAngle());
        BitmapUtils.pointerEnabled = AppPreferences.isMarkerPointerEnabled();
        updatePreview();
    }

    private void updatePreview() {
        // Each refresh renders a new bitmap from the fixed label.
        Bitmap icon = markerRenderer.makeIcon("126");
        // Bearing and speed are cast from the normalized floats, so fractions are truncated, for
        // example 47.9 becomes 47.
        icon = BitmapUtils.renderMarker(icon,
                ContextCompat.getColor(this, ColorIds.markerColor),
                (int) bearingSeekBar.getNormalizedValue(),
                (int) speedSeekBar.getNormalizedValue(),
                false,
                true);

        BitmapDrawable dr = new BitmapDrawable(getResources(), icon);

        // Without the pointer the view keeps the square size from setMarkerSize, which
        // onPointerEnabledChanged reapplies when the pointer is turned off.
        if (BitmapUtils.pointerEnabled) {
            // Fit the preview to the rendered bitmap
            ViewGroup.LayoutParams params = previewView.getLayoutParams();
            params.width = icon.getWidth();
            params.height = icon.getHeight();
            previewView.setLayoutParams(params);
        }

        ViewCompat.setBackground(previewView, dr);
    }

   /**
    * Each change listener pushes the new value to the renderer and refreshes the preview, then
    * returns true so the preference stores the value. When the fragment has no activity, nothing
    * is previewed but the value is still stored.
    */
   public static class MarkerPreferencesFragment extends PreferenceFragmentCompat {

        private boolean onMarkerSizeChanged(Preference pref, Object newValue) {
            MarkerCustomizePreferenceActivity activity =
                    (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                // SeekBarPreference delivers an Integer and FloatSeekBarPreference a Float; a
                // different type throws ClassCastException on these casts.
                activity.setMarkerSize((Integer)newValue);
                activity.updatePreview();
            }
            return true;
        }

       private boolean onRingWidthChanged(Preference pref, Object newValue) {
           MarkerCustomizePreferenceActivity activity =
                    (MarkerCustomizePreferenceActivity) getActivity();
           if (activity != null) {
               activity.setRingWidth((Float)newValue);
               activity.updatePreview();
           }
           return true;
        }

        private boolean onSpeedMultiplierChanged(Preference pref, Object newValue) {
            MarkerCustomizePreferenceActivity activity =
                    (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                activity.setSpeedMultiplier((Float)newValue);
                activity.updatePreview();
            }
            return true;
        }

        private boolean onZeroSpeedAngleChanged(Preference pref, Object newValue) {
            MarkerCustomizePreferenceActivity activity =
                    (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                activity.setZeroSpeedAngle((Integer)newValue);
                activity.updatePreview();
            }
            return true;
        }

        /**
         * Keeps ring width and pointer consistent. For example, with ring width 0.5 and the
         * pointer turned off, the width is forced to 1 and the minimum rises to 1. Turning the
         * pointer back on lowers the minimum to 0 again.
         */
        private boolean onPointerEnabledChanged(
                FloatSeekBarPreference ringWidthPref,
                SeekBarPreference markerSizePref,
                Preference pref,
                Object newValue) {
            MarkerCustomizePreferenceActivity activity =
                    (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                boolean pointer = (boolean)newValue;

                // Ring width below 1 isn't allowed without the pointer,
                // so set it back manually.
                if (!pointer && ringWidthPref.getValueFromProgress() < 1) {
                    ringWidthPref.setCurrentValue(1);
                    activity.setRingWidth(1);
                }

                // Ring width can be 0 only while the pointer is enabled
                ringWidthPref.setMinValue(pointer ? 0 : 1);

                BitmapUtils.pointerEnabled = pointer;

                // Turning the pointer off restores the square preview from the size preference,
                // undoing the bitmap-fitted size that updatePreview applied.
                if (!pointer) {
                    activity.setMarkerSize(markerSizePref.getValue());
                }

                activity.updatePreview();
            }
            return true;
        }

        /**
         * Resets the widgets to pointer on, size 28, ring 2.5, multiplier 2.0 and angle 5, then
         * has the activity re-apply settings. Returning false leaves the click unconsumed for the
         * preference's default handling.
         */
        private boolean onResetClicked(
                CheckBoxPreference pointerPref,
                SeekBarPreference markerSizePref,
                FloatSeekBarPreference ringWidthPref,
                FloatSeekBarPreference speedMultiplierPref,
                SeekBarPreference zeroSpeedAnglePref,
                Preference pref) {
            pointerPref.setChecked(true);
            markerSizePref.setValue(28);
            ringWidthPref.setCurrentValue(2.5F);
            speedMultiplierPref.setCurrentValue(2.0F);
            zeroSpeedAnglePref.setValue(5);

            MarkerCustomizePreferenceActivity activity =
                    (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                activity.resetDefaults();
            }
            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Each key looked up below must exist in this XML; findPreference returns null for a
            // missing key, and the next call would then throw NullPointerException.
            setPreferencesFromResource(RemoteConfigDefaults.preferences_marker, rootKey);

            SeekBarPreference markerSizePref = findPreference("marker_size");
            markerSizePref.setOnPreferenceChangeListener(this::onMarkerSizeChanged);

            // Allow setting ring width 0 only if the pointer is enabled
            FloatSeekBarPreference ringWidthPref = findPreference("marker_ring_width");
            ringWidthPref.setMinValue(AppPreferences.isMarkerPointerEnabled() ? 0 : 1);
            ringWidthPref.setOnPreferenceChangeListener(this::onRingWidthChanged);

            FloatSeekBarPreference speedMultiplierPref = findPreference("marker_speed_multiplier");
            speedMultiplierPref.setOnPreferenceChangeListener(this::onSpeedMultiplierChanged);

            SeekBarPreference zeroAnglePref = findPreference("marker_zero_speed_angle");
            zeroAnglePref.setOnPreferenceChangeListener(this::onZeroSpeedAngleChanged);

            CheckBoxPreference pointerPref = findPreference("marker_pointer_enabled");
            // The pointer and reset handlers capture the other preferences in lambdas, because
            // they must change those preferences' values and limits.
            pointerPref.setOnPreferenceChangeListener(
                    (Preference pref, Object newValue) -> this.onPointerEnabledChanged(
                            ringWidthPref,
                            markerSizePref,
                            pref,
                            newValue));

            Preference resetPref = findPreference("marker_reset");
            resetPref.setOnPreferenceClickListener(
                    (Preference pref) -> this.onResetClicked(
                            pointerPref,
                            markerSizePref,
                            ringWidthPref,
                            speedMultiplierPref,
                            zeroAnglePref,
                            pref));
        }
    }
}
