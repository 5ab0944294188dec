/*
 * Holds eight R.layout IDs as static ints.
 */
package j5;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int fragment_stop_arrivals = R.layout.fragment_stop_arrivals;

    public static int item_stop_arrival = R.layout.item_stop_arrival;

    /**
     * showcaseContent and activityFeedback take showcase_content and activity_feedback in camel
     * case. j5.ViewIds also has a field named showcaseContent, and that one holds an R.id.
     */
    public static int showcaseContent = R.layout.showcase_content;

    public static int activityFeedback = R.layout.activity_feedback;

    public static int dialog_route_filter = R.layout.dialog_route_filter;

    public static int item_vehicle_type = R.layout.item_vehicle_type;

    public static int item_route_transfer = R.layout.item_route_transfer;

    public static int item_route_direct = R.layout.item_route_direct;

}
