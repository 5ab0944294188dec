/*
 * Hosts the favourites screen: a ViewPager with the routes and stops tabs, a TabLayout with icons,
 * a close button and a button shown only on the routes tab. The starting tab comes from a
 * non-negative "page_id" argument, otherwise from the last tab stored in AppPreferences, and each
 * page change stores the new index. The child fragments call closeFragment and dismissPanel on
 * this fragment to finish the screen.
 */
package favourites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import dialogs.BaseFragment;

import ua.in.citybus.CityBusApplication;

import ads.AppPreferences;
import ads.DialogManager;
import ads.UiUtils;

public class TabbedFavouritesFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // The second button closes the screen. Any other click, here the third button, shows a
        // toast when no routes are selected, else dismisses the panel and calls
        // DialogManager.showIfIdle(30, null).
        if (v.getId() == android.R.id.button2) {
            closeFragment();
            return;
        }

        CityBusApplication app = CityBusApplication.getInstance();
        if (app.getSelectedRoutes().isEmpty()) {
            UiUtils.showToast(this.getContext(), getString(StringIds.no_routes_selected), Toast.LENGTH_SHORT);
        } else {
            dismissPanel();
            DialogManager.getInstance().showIfIdle(30, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.fragment_tabbed_favourites, container, false);

        int currentTab = AppPreferences.getLatestFavTypeIndex();

        if (getArguments() != null) {
            // The default of -1 marks an absent argument, and any negative value keeps the stored
            // tab.
            int tabIndex = getArguments().getInt("page_id", -1);
            if (tabIndex >= 0) {
                currentTab = tabIndex;
            }
        }

        final Button btnSave = v.findViewById(android.R.id.button3);
        btnSave.setOnClickListener(this);
        // The third button is visible only on the routes tab, matching the toggle in
        // onPageSelected below.
        btnSave.setVisibility(currentTab == 0 ? View.VISIBLE : View.GONE);
        btnSave.setText(StringIds.save_favourite);

        View closeBtn = v.findViewById(android.R.id.button2);
        closeBtn.setOnClickListener(this);
        // The layout's first button is not used on this screen and is hidden.
        v.findViewById(android.R.id.button1).setVisibility(View.GONE);

        ViewPager viewPager = v.findViewById(ViewIds.view_pager);
        FavouritesPagerAdapter adapter = new FavouritesPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // An index past the page count is reset to the first tab, e.g. index 5 with 2 pages
        // becomes 0.
        if (currentTab >= adapter.getCount()) {
            currentTab = 0;
        }
        viewPager.setCurrentItem(currentTab);
        // A limit of 2 keeps both pages alive, so flipping tabs does not rebuild either list.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                AppPreferences.setLatestFavTypeIndex(i);
                btnSave.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        TabLayout tabLayout = v.findViewById(ViewIds.tab_layout);
        // setupWithViewPager creates one tab per adapter page, so tabs 0 and 1 exist for the icons
        // set below.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.getTabAt(0).setIcon(DrawableIds.ic_tab_routes);
        tabLayout.getTabAt(1).setIcon(DrawableIds.ic_tab_stops);

        return v;
    }
}
