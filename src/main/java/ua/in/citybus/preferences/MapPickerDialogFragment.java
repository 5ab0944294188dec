/*
 * Shows a dialog with a Google map where the user picks a zoom level. onCreateView inflates the
 * layout, wires the two buttons and adds a SupportMapFragment to the child fragment manager. When
 * the map is ready, onMapReady styles it, limits zoom to 14–21 and centers it on the saved camera
 * target at the zoom from the "zoom" argument. The positive button reports the current camera zoom
 * to the listener given by setZoomListener and then dismisses; the negative button only dismisses.
 */
package ua.in.citybus.preferences;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.MapStyleOptions;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import res.Ids;
import res.Layouts;
import res.Raws;

import ads.AppPreferences;

/**
 * Map picker dialog.
 */
public class MapPickerDialogFragment extends AppCompatDialogFragment
    implements OnMapReadyCallback, View.OnClickListener {

  public interface OnZoomSelectedListener {
    void onZoomSelected(float zoom);
  }

  /**
   * Set by setZoomListener before the dialog is shown, and cleared in onDestroy.
   */
  OnZoomSelectedListener listener;
  /**
   * Null until onMapReady runs; onClick checks it, so confirming before the map loads reports no
   * zoom and only dismisses.
   */
  private GoogleMap map;

  @Override public void onMapReady(final GoogleMap controller) {
    final Bundle arguments = getArguments();
    // Runs after onCreateView has returned the view, so getView supplies the context for loading
    // the style.
    controller.setMapStyle(MapStyleOptions.loadRawResourceStyle(getView().getContext(), Raws.mapStyle));
    map = controller;
    controller.setMapType(1);
    map.getUiSettings().setZoomControlsEnabled(true);
    map.setMapColorScheme(AppPreferences.getThemeSelection());
    map.setMaxZoomPreference(21);
    // The lowest selectable zoom is 14, the same floor MapPreference applies to the value it
    // stores.
    map.setMinZoomPreference(14);
    final CameraPosition p = AppPreferences.getSavedCameraPosition();
    // The start zoom comes from the arguments set by the caller, while the position is the saved
    // camera target.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(p.target,
        arguments.getFloat("zoom")));
  }

  @Override public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Dialog d = super.onCreateDialog(savedInstanceState);
    // Asks for a window without a title, so the inflated layout fills the dialog.
    d.requestWindowFeature(STYLE_NO_TITLE);
    return d;
  }

  public void setZoomListener(final OnZoomSelectedListener listener) {
    this.listener = listener;
  }

  @Override public void onClick(final View v) {
    if (v.getId() == android.R.id.button1 && listener != null
        && map != null) {
      listener.onZoomSelected(map.getCameraPosition().zoom);
    }
    // button1 and button2 both reach dismiss(), button1 after reporting the zoom.
    if (v.getId() == android.R.id.button1
        || v.getId() == android.R.id.button2) {
      dismiss();
    }
  }

  @Override public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
    final View
        view = LayoutInflater.from(getActivity())
        .inflate(Layouts.dialogMapPreference, container, false);
    view.findViewById(android.R.id.button1).setOnClickListener(this);
    view.findViewById(android.R.id.button2).setOnClickListener(this);

    final SupportMapFragment f = SupportMapFragment.newInstance();
    final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    // onMapReady on this dialog receives the map once it exists, and only then is the map field
    // set.
    f.getMapAsync(this);
    f.setRetainInstance(true);
    transaction.add(Ids.mapContainer, f).commit();
    return view;
  }

  @Override public void onDestroy() {
    listener = null;
    super.onDestroy();
  }
}
