/*
 * Supplies four route tabs: schedule, stops, map and info. Each tab title is a spannable holding a
 * tinted icon, and each page's fragment is built from the route id. Any position outside 0 to 3
 * falls through to the info tab.
 */
package app.routes.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import androidx.appcompat.content.res.AppCompatResources;

import res.ColorIds;
import res.DrawableIds;

import ua.in.citybus.model.Route;

class RoutePagerAdapter extends FragmentPagerAdapter
{
	private final Route route;
	private final Context context;

	RoutePagerAdapter(final Context context, final FragmentManager fragmentManager, final Route route)
	{
		// With this behaviour only the current page's fragment is resumed, so
		// RouteMapFragment.onResume runs when its tab is shown.
		super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

		this.route = route;
		this.context = context;
	}

	@Override
	public int getCount()
	{
		return 4;
	}

	@Override
	public CharSequence getPageTitle(final int position)
	{
		@DrawableRes
		int iconId;

		switch (position) {
		case 0: iconId = route.getVehicleIconRes(); break;
		case 1: iconId = DrawableIds.ic_tab_stops; break;
		case 2: iconId = DrawableIds.ic_tab_map; break;	// map
		default:
		case 3: iconId = DrawableIds.ic_tab_info; break;	// info
		}

		SpannableString title;

		// The first title is two spaces and the route name. Index 0 is replaced by the vehicle
		// icon below, and the size and colour spans cover index 1 to the end, so the name shows
		// 1.2 times larger. Other tabs are a single space that becomes the icon.
		if (position == 0) {
			title = new SpannableString("  " + route.getName());
			title.setSpan(new RelativeSizeSpan(1.2f), 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorIds.tab_title)), 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			title = new SpannableString(" ");
		}

		Drawable d = AppCompatResources.getDrawable(context, iconId);
		DrawableCompat.setTint(d, ContextCompat.getColor(context, ColorIds.tab_title));
		// An ImageSpan draws within the drawable's bounds; the intrinsic size keeps the icon at
		// its natural size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
		title.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return title;
	}

	@Override
	public Fragment getItem(final int position)
	{
		switch (position) {
			// @formatter:off
			case 0:  return RouteScheduleFragment.newInstance(route.getId());
			case 1:  return RouteStopsFragment.newInstance(route.getId());
			case 2:  return RouteMapFragment.newInstance(route.getId());
			default:
			case 3:  return RouteInfoFragment.newInstance();
			// @formatter:on
		}
	}
}
