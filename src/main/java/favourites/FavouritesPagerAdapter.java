/*
 * Supplies the two favourites pages to a ViewPager: position 0 is the routes list and any other
 * position the stops list. Page titles are read from string resources through the application
 * instance. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
 */
package favourites;

import android.text.SpannableString;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import res.StringIds;

import ua.in.citybus.CityBusApplication;

class FavouritesPagerAdapter extends FragmentPagerAdapter {

    FavouritesPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() { return 2; }

    @Override
    public CharSequence getPageTitle(int position) {
        CityBusApplication app = CityBusApplication.getInstance();
        String title = app.getString(position == 0 ? StringIds.tab_routes : StringIds.tab_stops);
        return new SpannableString(title);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new FavouriteRoutesFragment() : new FavouriteStopsFragment();
    }

}
