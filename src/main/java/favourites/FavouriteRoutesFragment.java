/*
 * Shows the saved favourite routes on the routes tab, loading them from the city repository each
 * time the view is built. A non-empty list gets a FavRouteAdapter with drag reordering wired
 * through SwipeDragCallback and ItemTouchHelper; an empty list shows the empty view instead. Row
 * clicks come back to onRouteAction. The delete button removes that favourite from storage and
 * from the list. Any other tap applies the favourite: the ids of its selected routes are saved as
 * the app's selection, and the parent TabbedFavouritesFragment is closed.
 */
package favourites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;

import ads.SwipeDragCallback;
import ui.ListDividerDecoration;

public class FavouriteRoutesFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The same list instance goes to the adapter and to onRouteAction, so removals there are
        // what the adapter counts.
        final List<FavRoute> routes = CityBusApplication.getCityRepository().getFavRoutes();
        View view = inflater.inflate(LayoutIds.fragment_favourites_list, container, false);

        TextView descView = view.findViewById(ViewIds.description);
        descView.setText(StringIds.fav_routes_hint);

        View emptyView = view.findViewById(ViewIds.empty_view);
        View listView = view.findViewById(ViewIds.list_container);
        RecyclerView recyclerView = view.findViewById(ViewIds.recycler_view);
        ListDividerDecoration divider;

        // With no favourites, no adapter or touch helper is attached at all.
        if (!routes.isEmpty()) {
            FavRouteAdapter adapter = new FavRouteAdapter(routes, (View v, int position) ->
                onRouteAction(routes, listView, emptyView, recyclerView, v, position));
            divider = new ListDividerDecoration(recyclerView.getContext(), 0, 0);
            recyclerView.addItemDecoration(divider);

            SwipeDragCallback callback = new SwipeDragCallback(adapter, false, true);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recyclerView);
            // The helper is handed back to the adapter so its drag handles can start drags.
            adapter.setTouchHelper(helper);

            recyclerView.setAdapter(adapter);
        } else {
            showEmptyState(listView, emptyView);
        }

        return view;
    }

    private void onRouteAction(List<FavRoute> routes, View listView, View emptyView, RecyclerView recyclerView, View v, int position) {
        if (v.getId() == ViewIds.delete_button) {
            // The favourite is deleted from storage before it is removed from the in-memory list
            // at the same position.
            FavRoute route = routes.get(position);
            CityBusApplication.getCityRepository().deleteFavRoute(route);
            FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_delete", null);
            routes.remove(position);
            // When the last favourite goes, the whole list is hidden; otherwise the adapter is
            // told about just the one removed row.
            if (routes.isEmpty()) {
                showEmptyState(listView, emptyView);
            } else {
                recyclerView.getAdapter().notifyItemRemoved(position);
            }
        } else {
            FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_apply", null);

            // Only routes still marked selected in the nested list are applied. If all were
            // toggled off, an empty selection is saved.
            ArrayList<Long> selectedRouteIds = new ArrayList<>();
            FavRoute favRoute = routes.get(position);
            for (Route route : favRoute.getRoutesList()) {
                if (route.isSelected()) {
                    selectedRouteIds.add(route.getId());
                }
            }

            CityBusApplication.getInstance().saveSelectedRoutes(selectedRouteIds);

            // This fragment must be hosted as a child of TabbedFavouritesFragment for this cast to
            // hold.
            TabbedFavouritesFragment parent = (TabbedFavouritesFragment)getParentFragment();
            parent.closeFragment();
        }
    }

    public void showEmptyState(View listView, View emptyView) {
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }
}
