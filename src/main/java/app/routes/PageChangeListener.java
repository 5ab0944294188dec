/*
 * Keeps the shared view model's pageId equal to the selected pager page; the scroll-progress and
 * scroll-state callbacks do nothing.
 */
package app.routes;

import androidx.viewpager.widget.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    final VehicleTypeTabsFragment fragment;

    PageChangeListener(VehicleTypeTabsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // RoutesViewModel saves this value in onCleared and clamps it in currentVehicleType, which
        // the select toggle relies on.
        this.fragment.viewModel.pageId = position;
    }
}
