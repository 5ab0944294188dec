/*
 * Shows a found journey on a map inside a dialog fragment. The journey and the two user positions
 * come from the fragment arguments; each resume places a fresh map fragment, and onMapReady does
 * all the drawing. It applies map settings from preferences, builds the marker icons, draws each
 * leg as a solid ridden part between faint remainders of the route path, and fits the camera to
 * the legs and both positions. It then adds dotted walking lines, start and end labels, and stop
 * markers, with stops shared by both legs drawn once. The icons are dropped in onDestroyView and
 * rebuilt on the next map.
 */
package app.search;

import com.google.maps.android.SphericalUtil;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;

import ads.AppPreferences;
import ads.BitmapUtils;
import ads.UiUtils;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.MapIconRes;
import res.StringIds;
import res.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import androidx.collection.LongSparseArray;

import dialogs.BaseFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.DistanceModel;
import ua.in.citybus.model.Journey;
import ua.in.citybus.model.PathPoint;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopTime;

public class RoutesMapDialog extends BaseFragment implements OnMapReadyCallback, View.OnClickListener {

    private float density;
    private Journey routeSearchResult;
    private LatLng startPosition;
    private LatLng endPosition;
    private BitmapDescriptor primaryMarkerIcon;
    private BitmapDescriptor secondaryMarkerIcon;
    private BitmapDescriptor tertiaryMarkerIcon;
    private BitmapDescriptor faintPrimaryMarkerIcon;
    private BitmapDescriptor faintSecondaryMarkerIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argumentsBundle = getArguments();

        routeSearchResult = argumentsBundle.getParcelable("route_found");
        startPosition = argumentsBundle.getParcelable("position_a");
        endPosition = argumentsBundle.getParcelable("position_b");
        density = UiUtils.getDensity(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return LayoutInflater.from(getActivity()).inflate(
                LayoutIds.routesMapDialog,
                container,
                false
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The close button is the dialog's only click target.
        view.findViewById(android.R.id.button1).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new map fragment replaces the previous one under the same tag on every resume, so the
        // whole map is drawn again each time.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(
                ViewIds.mapContainer,
                mapFragment,
                "routes_map_dialog_map"
        ).commit();
        mapFragment.getMapAsync(this);
    }

    /**
     * LatLngBounds.Builder needs at least one point; onMapReady always passes both user positions,
     * so the list is never empty.
     */
    private CameraUpdate boundsOf(List<LatLng> points) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            boundsBuilder.include(points.get(i));
        }

        // The padding of 40 is in pixels and keeps edge points away from the map border.
        return CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 40);
    }

    /**
     * A straight two-point dotted line; z-index 1 lifts it above the faint path lines, which keep
     * the default 0.
     */
    private PolylineOptions createRouteLine(LatLng start, LatLng end, int fromColourId) {
        return new PolylineOptions()
                .add(start)
                .add(end)
                .pattern(Collections.singletonList(new Dot()))
                .zIndex(1)
                .color(ContextCompat.getColor(getContext(), fromColourId))
                .width(AppPreferences.getPolylineWidth())
                ;
    }

    // Projects the position onto the path segment that starts at startIndex.
    private LatLng nearestPointOnPath(LatLng position, DistanceModel path, int startIndex) {
        PathPoint currentPathPoint = path.get(startIndex);
        PathPoint nextPathPoint = path.pathPointAfter(startIndex);
        // segmentDistance holds the heading from the path point to the position, and angleOf turns
        // it into an angle against the segment bearing.
        double segmentDistance = SphericalUtil.computeHeading(
                currentPathPoint.getLatLng(),
                position
        );
        double angle = DistanceModel.angleOf(
                currentPathPoint.getBearing(),
                segmentDistance
        );
        // At 90 degrees or more the position lies behind the segment start, so that point is used.
        // Otherwise cos(angle) times the distance is the along-track length. At 60 degrees and 100
        // m that is 50 m, so with an offset of 80 m the result is the point 50 m along the
        // bearing. A length that reaches the offset returns the next path point.
        return ((angle >= 90) ? currentPathPoint.getLatLng() :
                (
                        (Math.cos(Math.toRadians(angle)) * SphericalUtil.computeDistanceBetween(
                                currentPathPoint.getLatLng(),
                                position
                        )) >= currentPathPoint.getOffset()
                ) ? nextPathPoint.getLatLng() :
                        SphericalUtil.computeOffset(
                                currentPathPoint.getLatLng(),
                                Math.cos(Math.toRadians(angle))
                                        * SphericalUtil.computeDistanceBetween(
                                        currentPathPoint.getLatLng(),
                                        position
                                ),
                                currentPathPoint.getBearing()
                        )
        );
    }

    /**
     * Returning true consumes the click, so the map skips its default marker handling and this
     * method alone shows the info window and centres the camera.
     */
    private static boolean moveCameraTo(GoogleMap map, Marker marker) {
        marker.showInfoWindow();
        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return true;
    }

    public void drawStopMarkers(GoogleMap mapController, int variant, List<Long> commonStops) {
        // Variant 0 is the first leg, drawn with primary colours; variant 1 is the second leg.
        boolean faintenedVariant = (variant == 0) ? true : false;
        ArrayList<Long> stopIds = routeSearchResult.getRoute(variant)
                .getStopIds(routeSearchResult.getDirection(variant));
        List<Stop> stopsOnRoute = CityBusApplication.getCityRepository()
                .getStops(stopIds);
        // indexOf takes the first board occurrence and lastIndexOf the last exit occurrence. On a
        // route that passes a stop twice, this gives the widest ridden span.
        int boardStopIndex = stopIds.indexOf(
                routeSearchResult.getBoardStop(variant).getId()
        );
        int exitStopIndex = stopIds.lastIndexOf(
                routeSearchResult.getExitStop(variant).getId()
        );

        // Index i is compared with positions in stopIds, so this relies on getStops returning the
        // stops in that same order.
        for (int i = 0; i < stopsOnRoute.size(); i++) {
            Stop currentStop = stopsOnRoute.get(i);
            boolean isStopCommon = commonStops.contains(currentStop.getId());

            // Stops shared by both legs are drawn only once, for the second leg.
            if (faintenedVariant && isStopCommon) {
                continue;
            }

            BitmapDescriptor icon;

            // Stops outside the ridden span get faint icons, except the second leg's shared stops,
            // which stay tertiary.
            if (i < boardStopIndex || i > exitStopIndex) {
                if (faintenedVariant) {
                    icon = faintPrimaryMarkerIcon;
                } else {
                    if (!isStopCommon) {
                        icon = faintSecondaryMarkerIcon;
                    } else {
                        icon = tertiaryMarkerIcon;
                    }
                }
            } else if (i == boardStopIndex) {
                if (!faintenedVariant) {
                    icon = tertiaryMarkerIcon;
                } else {
                    icon = primaryMarkerIcon;
                }
            } else if (i == exitStopIndex) {
                // Only the final exit of the journey gets the secondary icon; the first leg's exit
                // in a transfer is the transfer stop and gets tertiary.
                if (routeSearchResult.isSingleLeg() || variant == 1) {
                    icon = secondaryMarkerIcon;
                } else {
                    icon = tertiaryMarkerIcon;
                }
            } else {
                if (faintenedVariant) {
                    icon = primaryMarkerIcon;
                } else {
                    if (isStopCommon) {
                        icon = tertiaryMarkerIcon;
                    } else {
                        icon = secondaryMarkerIcon;
                    }
                }
            }

            // Faint icons sit at z-index 1 and the full icons at 2, so ridden stops are drawn over
            // nearby faint ones.
            mapController.addMarker(new MarkerOptions()
                    .position(currentStop.getLatLng())
                    .anchor(0.5f, 0.5f)
                    .icon(icon)
                    .zIndex((icon.equals(faintPrimaryMarkerIcon)
                            || icon.equals(faintSecondaryMarkerIcon)) ? 1 : 2)
                    .title(currentStop.getName())
            );
        }
    }

    public void loadMarkerIcons() {
        // One layered drawable is recoloured and rasterised five times, so the order matters: the
        // faint icons inherit the border and fill alpha changed after the full ones.
        int markerSize = AppPreferences.getStopSize();
        LayerDrawable markerDrawable =
                (LayerDrawable) AppCompatResources.getDrawable(this.getContext(), DrawableIds.markerIcon);
        GradientDrawable fill = (GradientDrawable) markerDrawable.findDrawableByLayerId(
                ViewIds.fillLayer
        );
        GradientDrawable border = (GradientDrawable) markerDrawable.findDrawableByLayerId(
                ViewIds.ringLayer
        );

        // The border alpha is set explicitly because the same drawable layers are changed further
        // down.
        border.setAlpha(255);
        fill.setColor(ContextCompat.getColor(getContext(), ColorIds.primary));
        primaryMarkerIcon = UiUtils.toMarkerIcon(markerDrawable, markerSize, markerSize);

        fill.setColor(ContextCompat.getColor(getContext(), ColorIds.secondary));
        secondaryMarkerIcon = UiUtils.toMarkerIcon(markerDrawable, markerSize, markerSize);

        fill.setColor(ContextCompat.getColor(getContext(), ColorIds.tertiary));
        tertiaryMarkerIcon = UiUtils.toMarkerIcon(markerDrawable, markerSize, markerSize);

        // Faint icons are smaller, translucent and have no border.
        markerSize = markerSize - 2 - (int) Math.ceil(2 / density);
        border.setAlpha(0);
        fill.setAlpha(160);

        fill.setColor(ContextCompat.getColor(this.getContext(), ColorIds.primary));
        faintPrimaryMarkerIcon = UiUtils.toMarkerIcon(markerDrawable, markerSize, markerSize);

        fill.setColor(ContextCompat.getColor(this.getContext(), ColorIds.secondary));
        faintSecondaryMarkerIcon =
                UiUtils.toMarkerIcon(markerDrawable, markerSize, markerSize);
    }

    /**
     * Draws one leg as a faint line before boarding, a faint line after the exit and a solid
     * ridden line. It returns the solid line's options, whose points onMapReady uses for the
     * camera fit.
     */
    public PolylineOptions drawRouteSegment(GoogleMap mapController, int variant) {
        Route route = routeSearchResult.getRoute(variant);
        DistanceModel path = route.getPath();
        Stop boardStop = routeSearchResult.getBoardStop(variant);
        Stop exitStop = routeSearchResult.getExitStop(variant);
        LongSparseArray<StopTime> stops = route.getStopsByDirection(
                routeSearchResult.getDirection(variant)
        );
        // The getStopId value of each stop's StopTime is used as an index into the path points.
        int boardIndex = stops.get(boardStop.getId()).getStopId();
        int exitIndex = stops.get(exitStop.getId()).getStopId();
        int reverseIndex;
        int direction;
        // The ride wraps past the end of the path.
        if (exitIndex < boardIndex) {
            // With a path of 50 points, boarding at 45 and exiting at 10 moves the exit to 49.
            // Boarding at 49 instead moves the board index to 0 and keeps the exit at 10.
            if (boardIndex != (path.size() - 1)) {
                exitIndex = path.size() - 1;
            } else {
                boardIndex = 0;
            }
        }
        LatLng cutoutStart = nearestPointOnPath(
                boardStop.getLatLng(),
                path,
                boardIndex
        );
        LatLng cutoutEnd = nearestPointOnPath(
                exitStop.getLatLng(),
                path,
                exitIndex
        );

        // The variable direction holds the first path index of the faint start line, and
        // reverseIndex holds the last index of the faint end line.
        if (route.hasMissingLength()) {
            // With path.size() as the end, the modulo below maps the final index back to point 0,
            // which closes the line onto the path start.
            reverseIndex = path.size();
            direction = 0;
        } else {
            // Direction 1 covers path indexes 0 to the midpoint; every other direction covers the
            // midpoint to the last index.
            if (routeSearchResult.getDirection(variant) == 1) {
                direction = 0;
            } else {
                direction = route.getMidpoint();
            }
            if (routeSearchResult.getDirection(variant) == 1) {
                reverseIndex = route.getMidpoint();
            } else {
                reverseIndex = path.size() - 1;
            }
        }

        float width = AppPreferences.getPolylineWidth();
        List<PatternItem> pattern = Arrays.asList(
                new Gap(width),
                new Dash(width * 1.5f)
        );
        int primaryColor = ContextCompat.getColor(getContext(), variant == 0 ? ColorIds.primary : ColorIds.secondary);
        // Alpha 160 of 255 makes the faint lines about 63 percent opaque.
        int faintColor = ColorUtils.setAlphaComponent(primaryColor, 160);
        PolylineOptions faintStartLine =
                new PolylineOptions().width(width * 0.5f).pattern(pattern).color(faintColor);
        // When boarding comes before the faint start index, no path points are added and the line
        // holds only the cutout start.
        if (direction <= boardIndex) {
            for (int i = direction; i <= boardIndex; i++) {
                faintStartLine.add(path.get(i).getLatLng());
            }
        }
        faintStartLine.add(cutoutStart);
        mapController.addPolyline(faintStartLine);

        PolylineOptions faintEndLine =
                new PolylineOptions().width(width * 0.5f).pattern(pattern).color(faintColor);
        faintEndLine.add(cutoutEnd);
        if (exitIndex + 1 <= reverseIndex) {
            for (int i = exitIndex + 1; i <= reverseIndex; i++) {
                faintEndLine.add(path.get(i % path.size()).getLatLng());
            }
        }
        mapController.addPolyline(faintEndLine);

        // Z-index 1 lifts the ridden line above both faint lines. It starts and ends at the stop
        // positions, so it joins each stop to its projected point on the path.
        PolylineOptions mainLine =
                new PolylineOptions().width(width).zIndex(1).color(primaryColor);
        mainLine.add(boardStop.getLatLng());
        mainLine.add(cutoutStart);
        if ((boardIndex + 1) <= exitIndex) {
            for (int i = boardIndex + 1; i <= exitIndex; i++) {
                mainLine.add(path.get(i).getLatLng());
            }
        }
        mainLine.add(cutoutEnd);
        mainLine.add(exitStop.getLatLng());
        mapController.addPolyline(mainLine);
        return mainLine;
    }

    // Collects the stops next to the transfer that both legs share in the same order.
    public List<Long> findCommonStopIds() {
        List<Long> commonIds = new ArrayList<Long>();

        if (!routeSearchResult.isTransfer()) {
            return commonIds;
        }

        ArrayList<Long> routeAStopIds = routeSearchResult.getRouteA()
                .getStopIds(routeSearchResult.getDirection(0));
        ArrayList<Long> routeBStopIds = routeSearchResult.getRouteB()
                .getStopIds(routeSearchResult.getDirection(1));

        int stopAIndex = routeAStopIds.indexOf(routeSearchResult.getStopB().getId());
        int stopBIndex = routeBStopIds.indexOf(routeSearchResult.getStopC().getId());

        for (int i = 1; stopAIndex - i >= 0; i++) {
            if (stopBIndex - i < 0) {
                break;
            }

            if (!routeAStopIds.get(stopAIndex - i).equals(routeBStopIds.get(stopBIndex - i))) {
                break;
            }
            commonIds.add(routeAStopIds.get(stopAIndex - i));
        }

        for (int i = 1; stopAIndex + i < routeAStopIds.size(); i++) {
            if (stopBIndex + i >= routeBStopIds.size()) {
                break;
            }

            if (!routeAStopIds.get(stopAIndex + i).equals(routeBStopIds.get(stopBIndex + i))) {
                break;
            }
            commonIds.add(routeAStopIds.get(stopAIndex + i));
        }

        return commonIds;
    }

    @Override
    public void onMapReady(GoogleMap mapController) {
        // The map callback can arrive after the view is gone; in that case nothing is drawn.
        if (getView() == null) {
            return;
        }

        mapController.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(getContext(), AppPreferences.isMapPoiEnabled()
                        ? MapIconRes.poiStyle : MapIconRes.plainStyle));
        mapController.setMapType(AppPreferences.getMapType());
        mapController.setTrafficEnabled(AppPreferences.isMapTrafficEnabled());
        mapController.getUiSettings().setCompassEnabled(AppPreferences.isMapRotationEnabled());
        mapController.getUiSettings().setRotateGesturesEnabled(AppPreferences.isMapRotationEnabled());
        mapController.getUiSettings().setZoomControlsEnabled(false);
        mapController.setMapColorScheme(AppPreferences.getThemeSelection());
        mapController.setOnMarkerClickListener(marker -> moveCameraTo(mapController, marker));
        // Icons must exist before drawStopMarkers runs further down.
        loadMarkerIcons();
        PolylineOptions firstLeg = drawRouteSegment(mapController, 0);
        // The second leg's points and both user positions are added to the first leg's point list,
        // so the camera fits everything in one bounds.
        List<LatLng> boundaryPoints = firstLeg.getPoints();
        if (routeSearchResult.isTransfer()) {
            PolylineOptions secondLeg = drawRouteSegment(mapController, 1);
            boundaryPoints.addAll(secondLeg.getPoints());
        }
        boundaryPoints.add(startPosition);
        boundaryPoints.add(endPosition);
        mapController.moveCamera(boundsOf(boundaryPoints));
        BitmapUtils bitmapUtils = new BitmapUtils(CityBusApplication.getInstance());
        bitmapUtils.setStyle(1);
        BitmapDescriptor startLabel = BitmapDescriptorFactory.fromBitmap(
                bitmapUtils.makeIcon(getString(StringIds.startLabel))
        );
        bitmapUtils.setStyle(2);
        BitmapDescriptor endLabel = BitmapDescriptorFactory.fromBitmap(
                bitmapUtils.makeIcon(getString(StringIds.endLabel))
        );

        // Dotted walking line from the start position to the first boarding stop, in the primary
        // colour.
        mapController.addPolyline(
                createRouteLine(
                        startPosition,
                        routeSearchResult.getStopA().getLatLng(),
                        ColorIds.primary
                )
        );
        // Z-index 3 keeps the start and end labels above every stop marker.
        mapController.addMarker(
                new MarkerOptions()
                        .position(startPosition)
                        .anchor(0.5f, 0.5f)
                        .zIndex(3)
                        .icon(startLabel)
        );

        // The end walking line joins the final exit stop: stop D after a transfer and stop B for a
        // single leg.
        Stop boardStop;
        if (routeSearchResult.isTransfer()) {
            boardStop = routeSearchResult.getStopD();
        } else {
            boardStop = routeSearchResult.getStopB();
        }
        mapController.addPolyline(
                createRouteLine(endPosition, boardStop.getLatLng(), ColorIds.secondary)
        );
        mapController.addMarker(
                new MarkerOptions()
                        .position(endPosition)
                        .anchor(0.5f, 0.5f)
                        .zIndex(3)
                        .icon(endLabel)
        );

        if (routeSearchResult.isTransfer()) {
            // The walking line between the two transfer stops is drawn only when they differ.
            if (!routeSearchResult.getStopB().equals(routeSearchResult.getStopC())) {
                mapController.addPolyline(
                        createRouteLine(
                                routeSearchResult.getStopB().getLatLng(),
                                routeSearchResult.getStopC().getLatLng(),
                                ColorIds.tertiary
                        )
                );
            }
        }

        // Shared stops are computed once and passed to both legs, so the first leg can skip them
        // and only the second leg draws them.
        List<Long> commonStops = findCommonStopIds();
        drawStopMarkers(mapController, 0, commonStops);
        if (routeSearchResult.isTransfer()) {
            drawStopMarkers(mapController, 1, commonStops);
        }
    }

    @Override
    public void onClick(View view) {
        // The click is checked against button1 before dismissing.
        if (view.getId() == android.R.id.button1) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // These icons belong to the map being torn down; the next onMapReady rebuilds them through
        // loadMarkerIcons.
        primaryMarkerIcon = null;
        secondaryMarkerIcon = null;
        tertiaryMarkerIcon = null;
        faintPrimaryMarkerIcon = null;
        faintSecondaryMarkerIcon = null;
        super.onDestroyView();
    }
}
