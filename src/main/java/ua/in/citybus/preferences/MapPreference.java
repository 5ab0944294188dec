/*
 * Persists a map zoom level chosen in MapPickerDialogFragment. A click passes the current zoom to
 * a new dialog and registers this preference as its listener. onZoomSelected raises values below
 * 14 to 14, offers the result to the change listener and persists it if accepted. The initial zoom
 * is read from storage, falling back to the Float default or 16.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

/**
 * Opens map dialog for zoom selection.
 */
public class MapPreference extends Preference
    implements MapPickerDialogFragment.OnZoomSelectedListener {

  private float zoom;

  public MapPreference(final Context context) {
    super(context, null);
    setPersistent(true);
  }

  @Override protected void onClick() {
    final Bundle dialogBundle = new Bundle();
    dialogBundle.putFloat("zoom", zoom);
    final MapPickerDialogFragment dialog = new MapPickerDialogFragment();
    dialog.setArguments(dialogBundle);
    dialog.setZoomListener(this);
    // The preference's context must be an AppCompatActivity for this cast to succeed.
    dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
        "map_preference_dialog");
    super.onClick();
  }

  @Override public void onZoomSelected(final float selectedZoom) {
    // zoom keeps the raw pick even when it is clamped or rejected: 13.2 sets zoom to 13.2 but
    // persists 14.
    zoom = selectedZoom;
    final float value = selectedZoom < 14 ? 14 : selectedZoom;
    if (callChangeListener(value)) {
      persistFloat(value);
      notifyChanged();
    }
  }

  @Override protected void onSetInitialValue(final Object defaultValue) {
    zoom = getPersistedFloat(defaultValue instanceof Float ? (Float)defaultValue : 16);
  }
}
