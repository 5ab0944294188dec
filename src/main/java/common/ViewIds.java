/*
 * Collects 66 view IDs from R.id as static ints, each copied once when the class initializes. An
 * ID is only a key: finding a view with it succeeds only inside a layout that declares that ID.
 * Several fields here and in the other ViewIds classes share one ID, so changing an ID in a layout
 * changes what more than one field finds.
 */
package common;

import ua.in.citybus.R;

public final class ViewIds {

    public static int drawer_layout = R.id.drawer_layout;

    public static int nav_view = R.id.nav_view;

    public static int nav_header_logo = R.id.nav_header_logo;

    /**
     * Three fields in these classes reach content_frame: this one, resultsContainer below and
     * j5.ViewIds.fragmentContainer.
     */
    public static int content_frame = R.id.content_frame;

    public static int coordinator = R.id.coordinator;

    public static int nav_routes = R.id.nav_routes;

    public static int nav_search = R.id.nav_search;

    public static int nav_stops = R.id.nav_stops;

    public static int nav_favourites = R.id.nav_favourites;

    public static int nav_change_city = R.id.nav_change_city;

    public static int nav_support = R.id.nav_support;

    public static int nav_subscriptions = R.id.nav_subscriptions;

    public static int nav_settings = R.id.nav_settings;

    public static int nav_share = R.id.nav_share;

    public static int nav_feedback = R.id.nav_feedback;

    public static int nav_exit = R.id.nav_exit;

    /**
     * CONTENT, TOOLBAR and MENU_ABOUT hold the cities_-prefixed IDs under shorter names.
     */
    public static int CONTENT = R.id.cities_content;

    public static int TOOLBAR = R.id.cities_toolbar;

    public static int MENU_ABOUT = R.id.cities_about;

    public static int marker_preferences_container = R.id.marker_preferences_container;

    public static int marker_preview_speed = R.id.marker_preview_speed;

    public static int marker_preview_bearing = R.id.marker_preview_bearing;

    public static int marker_preview = R.id.marker_preview;

    public static int titleText = R.id.title_text;

    public static int subtitleText = R.id.subtitle_text;

    public static int iconImage = R.id.icon_image;

    /**
     * R.id.map_container is also held by core.ViewIds.map_container.
     */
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

    /**
     * Shares R.id.content_frame with content_frame, so both fields find the same view in a given
     * layout.
     */
    public static int resultsContainer = R.id.content_frame;

    public static int clearAllButton = R.id.clear_all_button;

    public static int findMeButton = R.id.find_me_button;

    public static int swapButton = R.id.swap_button;

    public static int openRoutesButton = R.id.open_routes_button;

    public static int routeFilterButton = R.id.route_filter_button;

    public static int backgroundLayer = R.id.background_layer;

    /**
     * Holds R.id.open_routes_button, the same ID as openRoutesButton, so code using either field
     * finds the same view.
     */
    public static int searchStartButton = R.id.open_routes_button;

    /**
     * R.id.recycler_view is also held by j5.ViewIds.recycler_view.
     */
    public static int recycler_view = R.id.recycler_view;

    /**
     * R.id.empty_view is also held by j5.ViewIds.emptyView.
     */
    public static int empty_view = R.id.empty_view;

    public static int route_details_button = R.id.route_details_button;

    /**
     * R.id.checkbox is also taken by core.ViewIds.route_checkbox and j5.ViewIds.checkbox, so a
     * change to that ID affects all three.
     */
    public static int checkbox = R.id.checkbox;

    /**
     * R.id.route_name is also held by j5.ViewIds.route_name.
     */
    public static int route_name = R.id.route_name;

    public static int route_description = R.id.route_description;

    public static int route_count = R.id.route_count;

    public static int favorites_title = R.id.favorites_title;

    public static int title_tabs_container = R.id.title_tabs_container;

    public static int view_pager = R.id.view_pager;

    public static int tabs = R.id.tabs;

    public static int filter_buttons = R.id.filter_buttons;

    public static int select_toggle_button = R.id.select_toggle_button;

    public static int navigate_button = R.id.navigate_button;

    public static int done_button = R.id.done_button;

    public static int shortcut_map = R.id.shortcut_map;

    public static int shortcut_routes = R.id.shortcut_routes;

    public static int shortcut_search = R.id.shortcut_search;

    public static int shortcut_stops = R.id.shortcut_stops;

}
