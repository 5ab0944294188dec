package ua.in.citybus.preferences;

import P1.b_2;
import P1.c_2;
import P1.e_2;

import R1.l_2;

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
    implements e_2, View.OnClickListener {

  public interface OnZoomSelectedListener {
    void onZoomSelected(float zoom);
  }

  OnZoomSelectedListener listener;
  private c_2 map;

  /**
   * The camera target comes from the saved camera position, while the zoom comes from the dialog
   * arguments set by MapPreference.
   */
  @Override public void h(final c_2 controller) {
    final Bundle arguments = getArguments();
    controller.k(l_2.f(getView().getContext(), Raws.mapStyle));
    map = controller;
    controller.l(1);
    map.h().d(true);
    map.j(AppPreferences.getThemeSelection());
    map.m(21);
    map.n(14);
    final CameraPosition p = AppPreferences.getSavedCameraPosition();
    // The key must match the one MapPreference puts; a missing key yields zoom 0.
    map.i(b_2.e(p.target,
        arguments.getFloat("zoom")));
  }

  @Override public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Dialog d = super.onCreateDialog(savedInstanceState);
    d.requestWindowFeature(STYLE_NO_TITLE);
    return d;
  }

  public void setZoomListener(final OnZoomSelectedListener listener) {
    this.listener = listener;
  }

  @Override public void onClick(final View v) {
    // Only button1 reports a zoom, and only once the map has been delivered; an earlier click
    // reports nothing.
    if (v.getId() == android.R.id.button1 && listener != null
        && map != null) {
      listener.onZoomSelected(map.f().zoom);
    }
    // button1 and button2 both reach l(), button1 after reporting the zoom.
    if (v.getId() == android.R.id.button1
        || v.getId() == android.R.id.button2) {
      l();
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
    final FragmentTransaction transaction = getChildFragmentManager().m();
    f.i(this);
    // Keeps the map fragment instance across configuration changes.
    f.setRetainInstance(true);
    transaction.b(Ids.mapContainer, f).j();
    return view;
  }

  @Override public void onDestroy() {
    // Drops the reference to the preference so a late click cannot report into it.
    listener = null;
    super.onDestroy();
  }
}
