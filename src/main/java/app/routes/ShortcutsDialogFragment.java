package app.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import common.LayoutIds;
import common.ViewIds;

import dialogs.BaseFragment;

import ua.in.citybus.MainActivity;

/**
 * Shortcuts to the home screen's pages: the live map, the routes, the trip search and the stops.
 * Offered after the tutorial, by the live map's stops button and by a long press on the arrivals'
 * filters; a tap opens the page and closes the dialog.
 */
public class ShortcutsDialogFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_shortcuts, container, false);

        // The views in the order of their pages 1, 2, 3 and 5.
        int[] shortcuts = {ViewIds.shortcut_map, ViewIds.shortcut_routes, ViewIds.shortcut_search, ViewIds.shortcut_stops};
        int[] pages = {1, 2, 3, 5};
        for (int i = 0; i < shortcuts.length; i++) {
            int page = pages[i];
            view.findViewById(shortcuts[i]).setOnClickListener(v -> openPage(page));
        }
        return view;
    }

    private void openPage(int page) {
        MainActivity activity = (MainActivity) getActivity();
        dismiss();
        if (activity != null) activity.showPage(page);
    }
}
