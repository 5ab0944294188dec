/*
 * Lets the user pick which vehicle types the route search uses, plus a search radius and a history
 * size, and saves them on confirm. onCreateView loads the saved preferences into two seek bars and
 * a checked list. The type selection is kept in a working set that reaches AppPreferences only
 * when the first button is pressed. Either button closes the dialog, and closing notifies the
 * target SearchFragment.
 */
package app.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import j5.ArrayRes;
import j5.LayoutIds;
import j5.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dialogs.BaseFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.views.CustomSeekBar;

import ads.AppPreferences;

/**
 * Dialog with transport filter selection
 */
public class RouteFilterDialog extends BaseFragment implements View.OnClickListener {
    private Set<String> selectedRoutes;
    private CustomSeekBar walkBar, transferBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View contentView = inflater.inflate(LayoutIds.dialog_route_filter, container, false);
        Button okButton = contentView.findViewById(android.R.id.button1);
        Button cancelButton = contentView.findViewById(android.R.id.button2);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        walkBar = contentView.findViewById(ViewIds.seek_bar_walk);
        walkBar.setValue(AppPreferences.getSearchRadius());

        transferBar = contentView.findViewById(ViewIds.seek_bar_history);
        transferBar.setValue(AppPreferences.getSearchHistorySize());

        // labels and values are parallel arrays, so an index in one names the same vehicle type in
        // the other; both must be changed together.
        final ArrayList<String> labels = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(ArrayRes.vehicle_type_names)));
        final ArrayList<String> values = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(ArrayRes.vehicle_type_values)));
        final List<Integer> useOrders = CityBusApplication.getCityRepository().getRouteOrders();
        // Drops types the current city does not use. After a removal, i-- re-checks the element
        // that slid into index i. For example, with values ["1","2","3"] and orders {1,3}, "2" is
        // removed at i=1, i drops to 0 and then rises to 1, which now holds "3".
        for (int i = 0; i < values.size(); i++) {
            // Each value must parse as an integer, or Integer.valueOf throws
            // NumberFormatException.
            if (!useOrders.contains(Integer.valueOf(values.get(i)))) {
                values.remove(i);
                labels.remove(i);
                i--;
            }
        }

        // A copy, so ticking boxes leaves stored preferences alone until OK is pressed; Cancel
        // simply discards it.
        selectedRoutes = new HashSet<>(AppPreferences.getSearchVehicleTypes());
        ListView routeTypeList = contentView.findViewById(ViewIds.vehicle_type_list);
        routeTypeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        routeTypeList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return labels.size();
            }

            @Override
            public String getItem(int pos) {
                return labels.get(pos);
            }

            @Override
            public long getItemId(int pos) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(LayoutIds.item_vehicle_type, parent, false);
                }
                CheckedTextView checkedTextView = convertView.findViewById(android.R.id.text1);
                checkedTextView.setText(getItem(position));
                // The check state comes from selectedRoutes, not from the ListView's own choice
                // tracking, so recycled rows show the right mark.
                checkedTextView.setChecked(selectedRoutes.contains(values.get(position)));
                return convertView;
            }
        });
        // Toggles the type in the working set and flips the mark on the tapped row directly,
        // without rebinding the list.
        routeTypeList.setOnItemClickListener((parent, view, position, id) -> {
            CheckedTextView checkedTextView = view.findViewById(android.R.id.text1);
            String typeValue = values.get(position);
            boolean isSelected = selectedRoutes.contains(typeValue);
            if (isSelected) selectedRoutes.remove(typeValue); else selectedRoutes.add(typeValue);
            checkedTextView.setChecked(!isSelected);
        });

        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            // Normalized seek-bar values are truncated to int before saving; for example, 2.9
            // becomes 2.
            int walkPref = (int) walkBar.getNormalizedValue();
            int histPref = (int) transferBar.getNormalizedValue();
            AppPreferences.setSearchFilters(selectedRoutes, walkPref, histPref);
            CityBusApplication.getCityRepository().trimSearchHistory(histPref);
            Fragment target = getTargetFragment();
            // Hands the new radius to the quota LiveData of the target fragment's
            // PlaceSearchViewModel; this is skipped when no target is set.
            if (target != null) new ViewModelProvider(target).get(PlaceSearchViewModel.class).quota.setValue(walkPref);
        }
        // Runs for both buttons, so Cancel only closes the dialog.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast requires the target, when set, to be a SearchFragment; any other type throws
        // ClassCastException. The fragment is passed getDialog() rather than the dialog argument.
        SearchFragment fragment = (SearchFragment) getTargetFragment();
        if (fragment != null) {
            fragment.onDismiss(getDialog());
        }
        super.onDismiss(dialog);
    }
}
