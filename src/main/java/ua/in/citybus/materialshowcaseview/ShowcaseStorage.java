package ua.in.citybus.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored status of one showcase id, "status_<id>" in the showcase preferences: 0 (or no key)
 * while it is still to be shown, {@link #COMPLETED} once it has been.
 */
public class ShowcaseStorage {

    public static final int COMPLETED = -1;

    private final SharedPreferences prefs;
    private final String key;

    public ShowcaseStorage(Context context, String showcaseId) {
        prefs = context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
        key = "status_" + showcaseId;
    }

    public int getShownCount() {
        return prefs.getInt(key, 0);
    }

    public void setShownCount(int count) {
        prefs.edit().putInt(key, count).apply();
    }

    /**
     * Makes the showcase due again.
     */
    public void reset() {
        prefs.edit().remove(key).apply();
    }
}
