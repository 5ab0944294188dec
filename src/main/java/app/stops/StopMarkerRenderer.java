/*
 * Chooses how each stop marker looks when the cluster renderer draws a single stop: the favourite
 * icon, a copy of the normal bitmap turned to the stop's heading, or the plain normal icon.
 * StopClusterItem wraps a Stop so the clustering library gets the stop's position and its name as
 * the title. The stop-heading preference is read once when the renderer is created, so a change to
 * it takes effect only with a new renderer.
 */
package app.stops;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import app.common.ColorIds;

import ua.in.citybus.model.Stop;

import ads.AppPreferences;
import ads.BitmapUtils;

/**
 * Draws a stop that stands alone as a star when it is a favourite, otherwise as the stop icon,
 * turned to the stop's heading when stop headings are on. Favourites lie above the other stops.
 */
public class StopMarkerRenderer extends DefaultClusterRenderer<StopMarkerRenderer.StopClusterItem> {
    private final Bitmap normalIconBitmap;
    private final BitmapDescriptor normalIcon;
    private final BitmapDescriptor favIcon;
    private final boolean useStopIcons = AppPreferences.isShowStopsHeading();
    private final int fillColor;

    public StopMarkerRenderer(Context context, GoogleMap map, ClusterManager<StopClusterItem> clusterManager,
                              Bitmap normalIconBitmap, BitmapDescriptor normalIcon, BitmapDescriptor favIcon) {
        super(context, map, clusterManager);
        this.normalIconBitmap = normalIconBitmap;
        this.normalIcon = normalIcon;
        this.favIcon = favIcon;
        // Resolved once from the colour resource and passed as the fill colour for every heading
        // bitmap drawn.
        fillColor = ContextCompat.getColor(context, ColorIds.marker_normal);
    }

    @Override
    protected void onBeforeClusterItemRendered(StopClusterItem item, MarkerOptions markerOptions) {
        Stop stop = item.getStop();
        boolean favorite = stop.isFavorite();
        // A new descriptor is built for each stop that has a heading, while stops without one
        // share normalIcon.
        BitmapDescriptor icon = favorite ? favIcon :
                (useStopIcons && stop.hasHeading()) ? BitmapDescriptorFactory.fromBitmap(
                        BitmapUtils.drawHeading(normalIconBitmap, fillColor, stop.getHeading())) : normalIcon;
        // The icon is anchored at its centre. Favourites get z-index 0.5 over 0.1 and stay
        // upright; other stops are flat, lying on the map and turning with it.
        markerOptions.icon(icon).anchor(0.5f, 0.5f).zIndex(favorite ? 0.5f : 0.1f).flat(!favorite);
    }

    public static class StopClusterItem implements ClusterItem {
        private final Stop stop;

        public StopClusterItem(Stop stop) {
            this.stop = stop;
        }

        public Stop getStop() {
            return stop;
        }

        @Override
        public LatLng getPosition() {
            return stop.getLatLng();
        }

        @Override
        public String getTitle() {
            return stop.getName();
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }
}
