package common;

import androidx.fragment.app.Fragment;

import ua.in.citybus.CitiesActivity;
import ua.in.citybus.MainActivity;

/**
 * A screen of an activity's content area: it names its page for the activity's navigation and may
 * take the Back key.
 */
public class BaseFragment extends Fragment {

    /**
     * The page this screen stands for; 0 for none.
     */
    public int getPageIndex() {
        return 0;
    }

    /**
     * True when the screen consumed the Back key.
     */
    public boolean handleBack() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setCurrentPage(getPageIndex());
        } else if (getActivity() instanceof CitiesActivity) {
            ((CitiesActivity) getActivity()).setCurrentPage(getPageIndex());
        }
    }
}
