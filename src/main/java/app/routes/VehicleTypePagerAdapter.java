/*
 * Supplies one pager page per entry in vehicleTypes; each page is a RouteListFragment for that
 * type, and its title is the string resource named after the type. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is moved to the resumed state.
 */
package app.routes;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;
import java.util.Locale;

import ads.UiUtils;

class VehicleTypePagerAdapter extends FragmentPagerAdapter {
    private final List<Integer> vehicleTypes;
    private final Context context;

    VehicleTypePagerAdapter(FragmentManager fm, List<Integer> vehicleTypes, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.vehicleTypes = vehicleTypes;
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Locale.US keeps the digits ASCII, so type 3 always looks up "vehicle_type_3".
        String resourceName = String.format(Locale.US, "vehicle_type_%d", vehicleTypes.get(position));
        int stringId = UiUtils.getIdentifier(null, resourceName, "string");
        return context.getString(stringId);
    }

    @Override
    public RouteListFragment getItem(int position) {
        return RouteListFragment.newInstance(vehicleTypes.get(position));
    }

    @Override
    public int getCount() {
        return vehicleTypes.size();
    }
}
