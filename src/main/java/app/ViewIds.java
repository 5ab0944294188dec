/*
 * Holds view ids of the city list and city details layouts in static int fields. Each field is
 * copied from the generated R class when this class is first loaded.
 */
package app;

import ua.in.citybus.R;

public final class ViewIds {

    public static int fragmentContainer = R.id.cities_content;

    public static int cityList = R.id.city_list;

    public static int progress = R.id.city_progress;

    public static int details = R.id.city_details;

    public static int logo = R.id.city_logo;

    public static int itemContent = R.id.city_item_content;

    public static int name = R.id.city_name;

    /**
     * The field name differs from the resource: availability holds the city_beta view id.
     */
    public static int availability = R.id.city_beta;

    public static int region = R.id.city_region;

    public static int stars = R.id.city_stars;

    public static int upToDate = R.id.city_up_to_date;

    public static int notDownloaded = R.id.city_not_downloaded;

    public static int updateAvailable = R.id.city_update_available;

    public static int dbInfo = R.id.city_db_info;

    public static int loadingStatus = R.id.city_loading_status;

    public static int dbDate = R.id.city_db_date;

    public static int noDb = R.id.city_no_db;

    public static int clear = R.id.city_clear;

    public static int update = R.id.city_update;

    public static int select = R.id.city_select;

    public static int download = R.id.city_download;

    public static int cancel = R.id.city_cancel;

}
