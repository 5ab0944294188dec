/*
 * Inflates a fixed legend layout and fills one text view: the data source line, formatted from a
 * string resource with the current city's data holder.
 */
package app.routes.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import ua.in.citybus.CityBusApplication;

/**
 * The legend of the route's map and stop list, and who provides the city's route data.
 */
public class RouteInfoFragment extends Fragment
{
	public static RouteInfoFragment newInstance()
	{
		return new RouteInfoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.fragment_route_info, container, false);

		TextView dataSource = view.findViewById(ViewIds.data_source);
		// The current city is read each time the view is created, so getCurrentCity() must return
		// a city here; its data holder fills the string's format argument.
		dataSource.setText(getString(StringIds.data_source, CityBusApplication.getCurrentCity().getDataHolder()));

		return view;
	}
}
