package app.routes;

import androidx.viewpager.widget.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    final VehicleTypeTabsFragment fragment;

    PageChangeListener(VehicleTypeTabsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int i, float f, int i2) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageSelected(int i) {
        // Keeps the view model's page current, so onCleared saves it and a recreated view restores
        // it.
        this.fragment.viewModel.pageId = i;
    }
}
