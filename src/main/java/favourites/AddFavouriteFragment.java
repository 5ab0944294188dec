/*
 * Lets the user name the current route selection and save it as a favourite. The selected route
 * ids and the Route list built from them are captured once, when the fragment object is created,
 * and that list is shown in a RouteListAdapter. A click on the first button turns the name field,
 * the ids and the routes into a FavRoute. That FavRoute is saved through the city repository and
 * logged to Firebase Analytics. Either button then closes the fragment.
 */
package favourites;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import res.LayoutIds;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.ArrayMap;

import dialogs.BaseFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;

public class AddFavouriteFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read at field initialisation, so the saved ids are the selection as it stood when this
     * fragment object was built, not when its view was created.
     */
    private final ArrayList<Long> selectedIds = CityBusApplication.getInstance().getSelectedRoutes();
    private final List<Route> routes = CityBusApplication.getCityRepository()
                .getSortedRoutes(selectedIds, null, true);

    private void logFavouriteSaved(String name) {
        Bundle params = new Bundle();
        // ITEM_ID carries the ids joined by commas, e.g. ids 12 and 40 give "12,40".
        params.putString(FirebaseAnalytics.Param.ITEM_ID, TextUtils.join(",", selectedIds));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_save", params);
    }

    @Override
    public void onClick(View v) {
        // Only the first button saves; a click from the second button skips this block and just
        // closes.
        if (v.getId() == android.R.id.button1) {
            View view = getView();
            EditText editView = view.findViewById(ViewIds.name);
            String name =  editView.getText().toString();

            // Built from the same Route objects the list shows, so any selection toggled in
            // RouteListAdapter is the state grouped here.
            ArrayMap<Integer, List<String>> namesByType = FavRoute.groupNamesByType(routes);

            FavRoute route = new FavRoute(name, selectedIds, namesByType);
            CityBusApplication.getCityRepository().saveFavRoute(route);
            logFavouriteSaved(name);
        }

        // Runs for both buttons, after the save when the first button was pressed.
        closeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.fragment_add_favourite, container, false);

        View btn = v.findViewById(android.R.id.button1);
        btn.setOnClickListener(this);

        btn = v.findViewById(android.R.id.button2);
        btn.setOnClickListener(this);

        RecyclerView recyclerView = v.findViewById(ViewIds.routes_list);
        // With no item animator, the notifyItemChanged that RouteListAdapter sends on a tap
        // redraws the row without a change animation.
        recyclerView.setItemAnimator(null);
        RouteListAdapter adapter = new RouteListAdapter(routes);
        recyclerView.setAdapter(adapter);

        return v;
    }
}
