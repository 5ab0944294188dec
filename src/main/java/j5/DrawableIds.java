/*
 * Holds two R.drawable IDs; both take the ic_stop_favorite resources.
 */
package j5;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int ic_favorite = R.drawable.ic_stop_favorite;

    public static int ic_favorite_border = R.drawable.ic_stop_favorite_border;

}
