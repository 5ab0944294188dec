/*
 * Exposes three tracking dimension ids. The field names drop the tracking prefix that the resource
 * names carry.
 */
package res;

import ua.in.citybus.R;

public final class DimenRes {

    public static int list_padding_extra = R.dimen.tracking_list_padding_extra;

    public static int panel_margin = R.dimen.tracking_panel_margin;

    public static int panel_width = R.dimen.tracking_panel_width;

}
