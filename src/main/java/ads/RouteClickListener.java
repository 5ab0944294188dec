package ads;

import android.view.View;

/**
 * Clicks on a list item; the long click and the choice of an item are optional.
 */
public interface RouteClickListener {
    void onItemClick(View view, int position);

    default void onItemLongClick(View view, int position) {
    }

    default void onItemChosen(View view, int position) {
    }
}
