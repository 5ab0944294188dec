package common;

import ua.in.citybus.R;

public final class ViewIds {

    public static int X = R.id.drawer_layout;

    public static int o1 = R.id.nav_view;

    public static int E = R.id.nav_header_logo;

    public static int n0 = R.id.content_frame;

    public static int J = R.id.coordinator;

    public static int j1 = R.id.nav_routes;

    public static int k1 = R.id.nav_search;

    public static int m1 = R.id.nav_stops;

    public static int g1 = R.id.nav_favourites;

    public static int e1 = R.id.nav_change_city;

    public static int d1 = R.id.nav_support;

    public static int n1 = R.id.nav_subscriptions;

    public static int i1 = R.id.nav_settings;

    public static int l1 = R.id.nav_share;

    public static int h1 = R.id.nav_feedback;

    public static int f1 = R.id.nav_exit;

    public static int CONTENT = R.id.cities_content;

    public static int TOOLBAR = R.id.cities_toolbar;

    public static int MENU_ABOUT = R.id.cities_about;

    public static int H2 = R.id.marker_preferences_container;

    public static int E2 = R.id.marker_preview_speed;

    public static int B2 = R.id.marker_preview_bearing;

    public static int V0 = R.id.marker_preview;

}
