/*
 * Runs the city-choosing screen, whose content area swaps between a city list page and a
 * single-city page. A shared CityViewModel drives it: its title, loading and selected-city streams
 * update the toolbar and trigger city selection. Choosing a city hands it to CityBusApplication,
 * opens MainActivity and closes this screen. The page number comes from setCurrentPage and is kept
 * in the saved-state bundle across recreation. A back press goes first to the visible fragment,
 * then to exit confirmation or page-specific handling.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;

import common.BaseFragment;
import common.DrawableIds;
import common.LayoutIds;
import common.StringIds;
import common.ThemeIds;
import common.ViewIds;

import java.util.Locale;

import cities.ui.CitiesFragment;
import cities.ui.CityItemFragment;
import cities.ui.CityViewModel;

import dialogs.AboutDialogFragment;

import ua.in.citybus.model.City;

import ads.AppPreferences;
import ads.UiUtils;

public class CitiesActivity extends AppCompatActivity {
    /**
     * Sets the title only for positive resource ids. For the cities title it also expands the
     * toolbar's direct parent, so that parent must be an AppBarLayout or the cast fails.
     */
    static private void applyToolbarTitle(Toolbar toolbar, Integer titleRes) {
        if (titleRes > 0) {
            toolbar.setTitle(titleRes);

            if (titleRes == StringIds.TITLE_CITIES) {
                AppBarLayout appBarLayout = (AppBarLayout) toolbar.getParent();
                appBarLayout.setExpanded(true);
            }
        }
    }

    private CityViewModel viewModel;
    private FragmentManager fragmentManager;
    private long lastBackPressTime = 0L;
    private int currentPage;

    /**
     * Shows the up arrow and enables the home button while loading is true, and hides them
     * otherwise; pressing up then runs the back logic through onSupportNavigateUp.
     */
    private void updateActionBar(Boolean loading) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(loading);
            actionBar.setHomeButtonEnabled(loading);
        }
    }

    /**
     * Reuses a fragment already registered under the tag, or else builds one through its
     * no-argument constructor. If construction fails, the error is printed and nothing is shown.
     * Returns early while finishing or after state is saved, since a commit then throws. Every
     * page shown is pushed on the back stack under its tag.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass, String tag) {
        if (isFinishing()) return;
        if (fragmentManager == null || fragmentManager.isStateSaved()) return;

        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            try {
                fragment = fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .replace(ViewIds.CONTENT, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    /**
     * The city becomes current for the whole application before MainActivity starts, and finish
     * removes this screen from the task.
     */
    public void selectCity(City city) {
        if (city == null) return;

        CityBusApplication.setCurrentCity(city);

        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);

        finish();
    }

    public void setCurrentPage(int value) {
        currentPage = value;
    }

    /**
     * Maps page 1 to the city list and page 2 to the single-city page; any other index does
     * nothing. It does not change currentPage, which is set only through setCurrentPage or
     * restored state.
     */
    public void navigateToPage(int index) {
        Class<? extends Fragment> fragmentClass;
        String tag;

        switch (index) {
            case 1:
                fragmentClass = CitiesFragment.class;
                tag = "cities_list_fragment";
                break;

            case 2:
                fragmentClass = CityItemFragment.class;
                tag = "cities_item_fragment";
                break;

            default:
                return;
        }

        showFragment(fragmentClass, tag);
    }

    /**
     * When the content view exists, its center and the screen orientation go to the dialog along
     * with the icon, title and message. The dialog is skipped once state has been saved.
     */
    public void showAboutDialog() {
        Bundle args = new Bundle();
        View contentView = findViewById(ViewIds.CONTENT);

        if (contentView != null) {
            args.putInt("centerX", (int)(UiUtils.getViewCenterX(contentView)));
            args.putInt("centerY", (int)(UiUtils.getViewCenterY(contentView)));
            args.putInt("orientation", getResources().getConfiguration().orientation);
        }

        args.putInt("resource_icon", DrawableIds.ABOUT_ICON);
        args.putInt("resource_title", StringIds.ABOUT_TITLE);
        args.putString("message", getString(StringIds.ABOUT_MESSAGE));

        AboutDialogFragment aboutDialog = new AboutDialogFragment();
        aboutDialog.setArguments(args);

        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            aboutDialog.show(fragmentManager, "cities_about_dialog");
        }
    }

    /**
     * Wraps the base context with the locale stored in preferences before any resources load; the
     * value "default" keeps the system locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        String lang = AppPreferences.getAppLanguage();

        if (!lang.equals("default")) {
            Locale locale = new Locale(lang);
            base = UiUtils.setLocale(base, locale);
        }

        super.attachBaseContext(base);
    }

    @Override
    public void onBackPressed() {
        // The cast requires the fragment in the content area to be a BaseFragment. Handling stops
        // if there is no fragment or if the fragment consumed the press.
        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(ViewIds.CONTENT);

        if (fragment == null || fragment.handleBack()) return;

        if (currentPage == 1) {
            // Exit only on a second press within 3.5 seconds
            long currentTime = System.currentTimeMillis();

            // For example, presses at 10000 ms and 12000 ms are 2000 ms apart, under 3500, so the
            // second press finishes. A lone press only shows the toast and records its time.
            if (currentTime - lastBackPressTime < 3500) {
                finish();
            } else {
                Toast.makeText(this, StringIds.PRESS_BACK_AGAIN, Toast.LENGTH_LONG).show();
                lastBackPressTime = currentTime;
            }

            return;
        }

        // Applies when one back-stack entry is left and the view model holds a city. A city whose
        // stored database version is above zero opens directly; otherwise the list page is shown.
        if (fragmentManager.getBackStackEntryCount() == 1 && viewModel.selectedCity != null) {
            if (AppPreferences.getDbCurrentVersion(viewModel.selectedCity.getId()) > 0) {
                selectCity(viewModel.selectedCity);
            } else {
                navigateToPage(1);
            }

            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the views inflated afterwards use it.
        if (AppPreferences.getAppStyle() == 1) {
            setTheme(ThemeIds.DARK_THEME);
        }

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.ACTIVITY_CITIES);

        Toolbar toolbar = findViewById(ViewIds.TOOLBAR);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // The observers are bound to this activity's lifecycle, and a selected-city event opens
        // that city through selectCity.
        viewModel = new ViewModelProvider(this).get(CityViewModel.class);
        viewModel.titleState.observe(this, stringResource -> applyToolbarTitle(toolbar, stringResource));
        viewModel.loadingState.observe(this, this::updateActionBar);
        viewModel.selectedCityEvent.observe(this, this::selectCity);

        fragmentManager = getSupportFragmentManager();

        // On a fresh start the intent chooses the first page: a nonzero city_id loads that city
        // and its database version and opens page 2, otherwise page 1 opens. After recreation the
        // fragment manager restores the pages, and only currentPage is read back.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            long id = intent.getLongExtra("city_id", 0L);

            if (id != 0L) {
                viewModel.selectedCity = CityBusApplication.getCityRepository().getCity(id);
                viewModel.dbUpdateTime.setValue(AppPreferences.getDbCurrentVersion(id));
                navigateToPage(2);
            } else {
                navigateToPage(1);
            }
        } else {
            currentPage = savedInstanceState.getInt("current_page");
        }

        // Fetches remote config without forcing an update check.
        CityBusApplication.getInstance().fetchRemoteConfig(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cities, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.MENU_ABOUT) {
            showAboutDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("current_page", currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation runs the same back logic before the default handling.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
