/*
 * Holds 63 view IDs from R.id as static ints, copied once when the class initializes. Several of
 * these IDs are also held by common.ViewIds or core.ViewIds, sometimes under other names, so one
 * layout ID change can affect fields in three classes.
 */
package j5;

import ua.in.citybus.R;

public final class ViewIds {

    public static int recycler_view = R.id.recycler_view;

    public static int title = R.id.title;

    public static int refreshIcon = R.id.refresh_icon;

    public static int emptyView = R.id.empty_view;

    /**
     * hintView takes R.id.hint_view, which core.ViewIds.hint_view also holds; emptyView likewise
     * shares R.id.empty_view with common.ViewIds.empty_view.
     */
    public static int hintView = R.id.hint_view;

    public static int btn_ok = R.id.btn_ok;

    public static int swiperefresh = R.id.swipe_refresh;

    public static int favImage = R.id.fav_image;

    public static int filter_vehicle_type_route = R.id.filter_vehicle_type_route;

    public static int filter_all = R.id.filter_all;

    public static int typeFilters = R.id.type_filters;

    public static int map = R.id.map;

    /**
     * fragmentContainer takes R.id.content_frame, the ID that common.ViewIds.content_frame and
     * resultsContainer also hold.
     */
    public static int fragmentContainer = R.id.content_frame;

    public static int vehicle_icon = R.id.vehicle_icon;

    public static int route_name = R.id.route_name;

    public static int vehicle_subtitle = R.id.vehicle_subtitle;

    public static int arrival_minutes = R.id.arrival_minutes;

    public static int arrival_time = R.id.arrival_time;

    /**
     * The showcase fields take showcase_-prefixed IDs; showcaseContent shares its name with
     * j5.LayoutIds.showcaseContent, which is a layout ID.
     */
    public static int showcaseContent = R.id.showcase_content;

    public static int showcaseTitle = R.id.showcase_title;

    public static int showcaseText = R.id.showcase_text;

    public static int showcaseSkip = R.id.showcase_skip;

    public static int showcaseDismiss = R.id.showcase_dismiss;

    public static int toolbar = R.id.toolbar;

    /**
     * The feedback fields drop the feedback_ prefix: name, email and text take feedback_name,
     * feedback_email and feedback_text.
     */
    public static int feedbackForm = R.id.feedback_form;

    public static int progress = R.id.feedback_progress;

    public static int successMessage = R.id.feedback_success;

    public static int name = R.id.feedback_name;

    public static int email = R.id.feedback_email;

    public static int text = R.id.feedback_text;

    public static int agreeCheckbox = R.id.feedback_agree;

    public static int sendButton = R.id.feedback_send;

    public static int captchaLoading = R.id.feedback_captcha_loading;

    public static int seek_bar_walk = R.id.seek_bar_walk;

    public static int seek_bar_history = R.id.seek_bar_history;

    public static int vehicle_type_list = R.id.vehicle_type_list;

    /**
     * The _first and _second fields come in pairs; route_color_first and route_color_second are
     * also held by core.ViewIds as first_route_info and second_route_info.
     */
    public static int route_color_first = R.id.route_color_first;

    public static int route_color_second = R.id.route_color_second;

    public static int route_name_first = R.id.route_name_first;

    public static int route_name_second = R.id.route_name_second;

    public static int route_price_first = R.id.route_price_first;

    public static int route_price_second = R.id.route_price_second;

    public static int route_type_first = R.id.route_type_first;

    public static int route_type_second = R.id.route_type_second;

    public static int stop_start = R.id.stop_start;

    public static int stop_transfer_first = R.id.stop_transfer_first;

    public static int transfer_arrow = R.id.transfer_arrow;

    public static int stop_transfer_second = R.id.stop_transfer_second;

    public static int transfer_layout = R.id.transfer_layout;

    public static int stop_end = R.id.stop_end;

    public static int walk_start = R.id.walk_start;

    public static int walk_end = R.id.walk_end;

    public static int walk_transfer = R.id.walk_transfer;

    public static int distance_first = R.id.distance_first;

    public static int distance_second = R.id.distance_second;

    public static int duration_first = R.id.duration_first;

    public static int duration_second = R.id.duration_second;

    public static int checkbox = R.id.checkbox;

    /**
     * route_color here is the same ID as core.ViewIds.first_route_details.
     */
    public static int route_color = R.id.route_color;


    /**
     * route_type, route_price, distance and duration are the unsuffixed forms of the paired _first
     * and _second IDs above.
     */
    public static int route_type = R.id.route_type;

    public static int route_price = R.id.route_price;

    public static int distance = R.id.distance;

    public static int duration = R.id.duration;

}
