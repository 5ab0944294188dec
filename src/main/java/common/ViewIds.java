package common;

import ua.in.citybus.R;

public final class ViewIds {

    public static int titleText = R.id.title_text;

    public static int subtitleText = R.id.subtitle_text;

    public static int iconImage = R.id.icon_image;

    public static int mapContainer = R.id.map_container;

    public static int originInput = R.id.origin_input;

    public static int destinationInput = R.id.destination_input;

    public static int clearOriginButton = R.id.clear_origin_button;

    public static int clearDestinationButton = R.id.clear_destination_button;

    public static int centerOriginButton = R.id.center_origin_button;

    public static int centerDestinationButton = R.id.center_destination_button;

    public static int quickButtons = R.id.quick_buttons;

    public static int locationHintView = R.id.location_hint;

    public static int zoomInButton = R.id.zoom_in_button;

    public static int zoomOutButton = R.id.zoom_out_button;

    public static int locationButton = R.id.location_button;

    public static int mapScaleView = R.id.map_scale_view;

    public static int resultsContainer = R.id.content_frame;

    public static int clearAllButton = R.id.clear_all_button;

    public static int findMeButton = R.id.find_me_button;

    public static int swapButton = R.id.swap_button;

    public static int openRoutesButton = R.id.open_routes_button;

    public static int routeFilterButton = R.id.route_filter_button;

    public static int backgroundLayer = R.id.background_layer;

    public static int searchStartButton = R.id.open_routes_button;

}
