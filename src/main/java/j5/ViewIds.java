package j5;

import ua.in.citybus.R;

public final class ViewIds {

    public static int recycler_view = R.id.recycler_view;

    public static int title = R.id.title;

    public static int refreshIcon = R.id.refresh_icon;

    public static int emptyView = R.id.empty_view;

    public static int hintView = R.id.hint_view;

    public static int btn_ok = R.id.btn_ok;

    public static int swiperefresh = R.id.swipe_refresh;

    public static int favImage = R.id.fav_image;

    public static int filter_vehicle_type_route = R.id.filter_vehicle_type_route;

    public static int filter_all = R.id.filter_all;

    public static int typeFilters = R.id.type_filters;

    public static int map = R.id.map;

    public static int fragmentContainer = R.id.content_frame;

    public static int vehicle_icon = R.id.vehicle_icon;

    public static int route_name = R.id.route_name;

    public static int vehicle_subtitle = R.id.vehicle_subtitle;

    public static int arrival_minutes = R.id.arrival_minutes;

    public static int arrival_time = R.id.arrival_time;

    public static int showcaseContent = R.id.showcase_content;

    public static int showcaseTitle = R.id.showcase_title;

    public static int showcaseText = R.id.showcase_text;

    public static int showcaseSkip = R.id.showcase_skip;

    public static int showcaseDismiss = R.id.showcase_dismiss;

    public static int toolbar = R.id.toolbar;

    public static int feedbackForm = R.id.feedback_form;

    public static int progress = R.id.feedback_progress;

    public static int successMessage = R.id.feedback_success;

    public static int name = R.id.feedback_name;

    public static int email = R.id.feedback_email;

    public static int text = R.id.feedback_text;

    public static int agreeCheckbox = R.id.feedback_agree;

    public static int sendButton = R.id.feedback_send;

    public static int captchaLoading = R.id.feedback_captcha_loading;

}
