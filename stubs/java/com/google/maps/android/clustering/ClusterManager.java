// Stand-in for android-maps-utils (com.google.maps.android): groups items that lie close together at the map's zoom.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Clusters as the library's default algorithm does (non-hierarchical, distance based): each item not yet taken
 * gathers the items within 100 dp of a 256 dp world at the whole zoom level; an item close to two clusters goes
 * to the nearer one. Clustering runs at once on the calling thread, when the renderer is set and when the zoom
 * has changed at a camera idle.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static final double MAX_DISTANCE_AT_ZOOM = 100.0;

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final Set<T> items = new LinkedHashSet<>();
    private ClusterRenderer<T> renderer;
    private CameraPosition previousCameraPosition;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        clusterMarkers = markerManager.newCollection();
        markers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
        renderer.onAdd();
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public ClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer.setOnClusterClickListener(null);
        this.renderer.setOnClusterItemClickListener(null);
        clusterMarkers.clear();
        markers.clear();
        this.renderer.onRemove();
        this.renderer = renderer;
        renderer.onAdd();
        renderer.setOnClusterClickListener(onClusterClickListener);
        renderer.setOnClusterItemClickListener(onClusterItemClickListener);
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
        renderer.setOnClusterItemClickListener(listener);
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public void cluster() {
        renderer.onClustersChanged(clusters(map.getCameraPosition().zoom));
    }

    @Override
    public void onCameraIdle() {
        CameraPosition position = map.getCameraPosition();
        if (previousCameraPosition == null || previousCameraPosition.zoom != position.zoom) {
            previousCameraPosition = position;
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    private Set<Cluster<T>> clusters(float zoom) {
        // search span in fractions of the world's width
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2.0, (int) zoom) / 256.0;
        Map<T, double[]> points = new LinkedHashMap<>();
        Map<Long, List<T>> grid = new HashMap<>();
        for (T item : items) {
            double[] point = point(item.getPosition());
            points.put(item, point);
            grid.computeIfAbsent(cell((long) Math.floor(point[0] / span), (long) Math.floor(point[1] / span)),
                    key -> new ArrayList<>()).add(item);
        }
        Set<Cluster<T>> results = new LinkedHashSet<>();
        Set<T> visited = new HashSet<>();
        Map<T, Double> distances = new HashMap<>();
        Map<T, StaticCluster<T>> clusterOf = new HashMap<>();
        for (T candidate : items) {
            if (visited.contains(candidate)) {
                continue;
            }
            double[] center = points.get(candidate);
            List<T> near = new ArrayList<>();
            for (long x = (long) Math.floor((center[0] - span / 2) / span); x <= (long) Math.floor((center[0] + span / 2) / span); x++) {
                for (long y = (long) Math.floor((center[1] - span / 2) / span); y <= (long) Math.floor((center[1] + span / 2) / span); y++) {
                    for (T item : grid.getOrDefault(cell(x, y), Collections.emptyList())) {
                        double[] point = points.get(item);
                        if (Math.abs(point[0] - center[0]) <= span / 2 && Math.abs(point[1] - center[1]) <= span / 2) {
                            near.add(item);
                        }
                    }
                }
            }
            // Every cluster, even one of a single item, is a new StaticCluster compared by
            // identity; the library gives a lone item as its own cluster and compares
            // StaticClusters by position and items.
            StaticCluster<T> cluster = new StaticCluster<>(candidate.getPosition());
            results.add(cluster);
            for (T item : near) {
                double[] point = points.get(item);
                double distance = (point[0] - center[0]) * (point[0] - center[0]) + (point[1] - center[1]) * (point[1] - center[1]);
                Double existing = distances.get(item);
                if (existing != null) {
                    if (existing < distance) {
                        continue;
                    }
                    clusterOf.get(item).items.remove(item);
                }
                distances.put(item, distance);
                cluster.items.add(item);
                clusterOf.put(item, cluster);
            }
            visited.addAll(near);
        }
        return results;
    }

    // Web Mercator in fractions of the world's width
    private static double[] point(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        return new double[] {position.longitude / 360.0 + 0.5, 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)};
    }

    private static long cell(long x, long y) {
        return x << 32 ^ (y & 0xffffffffL);
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final Set<T> items = new LinkedHashSet<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
