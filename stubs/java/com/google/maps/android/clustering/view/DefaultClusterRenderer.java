// Stand-in for android-maps-utils (com.google.maps.android): clusters of at least minClusterSize items as one numbered marker, others as a marker per item.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Renders at once, with no animation. An item keeps its marker while it stays out of a cluster (the marker
 * then goes through onClusterItemUpdated); cluster markers are made anew at each change.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final ClusterManager<T> clusterManager;
    private final float density;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<>();
    private final SparseArray<BitmapDescriptor> icons = new SparseArray<>();
    private int minClusterSize = 4;
    private ClusterManager.OnClusterClickListener<T> clickListener;
    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onAdd() {
        clusterManager.getMarkerCollection().setOnMarkerClickListener(
                marker -> itemClickListener != null && itemClickListener.onClusterItemClick(markerItems.get(marker)));
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(
                marker -> clickListener != null && clickListener.onClusterClick(markerClusters.get(marker)));
    }

    @Override
    public void onRemove() {
        clusterManager.getMarkerCollection().setOnMarkerClickListener(null);
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(null);
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setMinClusterSize(int minClusterSize) {
        this.minClusterSize = minClusterSize;
    }

    /** The item's marker, or null while the item is shown within a cluster. */
    public Marker getMarker(T clusterItem) {
        return itemMarkers.get(clusterItem);
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Map<T, Marker> previous = new HashMap<>(itemMarkers);
        itemMarkers.clear();
        markerItems.clear();
        for (Marker marker : markerClusters.keySet()) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        markerClusters.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markerClusters.put(clusterManager.getClusterMarkerCollection().addMarker(options), cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = previous.remove(item);
                if (marker == null) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = clusterManager.getMarkerCollection().addMarker(options);
                    onClusterItemRendered(item, marker);
                } else {
                    onClusterItemUpdated(item, marker);
                }
                itemMarkers.put(item, marker);
                markerItems.put(marker, item);
            }
        }
        for (Marker marker : previous.values()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= minClusterSize;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        // Only the title is set, from the item's title or else its snippet; the library also sets
        // the snippet when both are given.
        String title = item.getTitle() != null ? item.getTitle() : item.getSnippet();
        if (title != null) {
            markerOptions.title(title);
        }
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /**
     * Only the position is brought up to date; the library also updates the title and snippet and
     * reopens an info window that is shown.
     */
    protected void onClusterItemUpdated(T item, Marker marker) {
        if (!marker.getPosition().equals(item.getPosition())) {
            marker.setPosition(item.getPosition());
        }
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(getDescriptorForCluster(cluster));
    }

    /** A round badge with the cluster's size bucket ("7", "10+", "50+"), coloured from blue to red as it grows. */
    protected BitmapDescriptor getDescriptorForCluster(Cluster<T> cluster) {
        int size = cluster.getSize();
        int bucket = size;
        for (int i = 0; size > BUCKETS[0] && i < BUCKETS.length && BUCKETS[i] <= size; i++) {
            bucket = BUCKETS[i];
        }
        BitmapDescriptor icon = icons.get(bucket);
        if (icon == null) {
            icon = BitmapDescriptorFactory.fromBitmap(badge(bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+", bucket));
            icons.put(bucket, icon);
        }
        return icon;
    }

    private Bitmap badge(String text, int bucket) {
        int size = Math.round(40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xb3ffffff);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        float sizeRange = 300.0f;
        float scale = (sizeRange - Math.min(bucket, sizeRange)) / sizeRange;
        paint.setColor(Color.HSVToColor(new float[] {scale * scale * 220.0f, 1.0f, 0.6f}));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3 * density, paint);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }
}
