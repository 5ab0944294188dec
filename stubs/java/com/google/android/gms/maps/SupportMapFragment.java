// Stand-in for the Google Maps SDK (play-services-maps): a map fragment whose view is a plain FrameLayout; no tiles.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is a FrameLayout holding the map's surface (a plain View that takes the touches) and, above it, a
 * RelativeLayout of the map's own controls: the compass has view id 5, as in the SDK. A new map is made with
 * each view; getMapAsync answers on the main looper once the view exists.
 */
public class SupportMapFragment extends Fragment {

    private static final int COMPASS_ID = 5;
    private static final int COMPASS_SIZE_DP = 48;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (map != null) {
            handler.post(this::mapReady);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        View surface = new View(inflater.getContext());
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout controls = new RelativeLayout(inflater.getContext());
        View compass = new View(inflater.getContext());
        compass.setId(COMPASS_ID);
        int size = Math.round(COMPASS_SIZE_DP * inflater.getContext().getResources().getDisplayMetrics().density);
        controls.addView(compass, new RelativeLayout.LayoutParams(size, size));
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map = new GoogleMap(surface, compass);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!callbacks.isEmpty()) {
            handler.post(this::mapReady);
        }
    }

    @Override
    public void onDestroyView() {
        map.destroy();
        map = null;
        super.onDestroyView();
    }

    private void mapReady() {
        if (map == null) {
            return;
        }
        List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
        callbacks.clear();
        for (OnMapReadyCallback callback : ready) {
            callback.onMapReady(map);
        }
    }
}
