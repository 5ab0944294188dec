/*
 * Holds two R.layout IDs; common and j5 each have a class with the same simple name, so imports
 * must name the package.
 */
package core;

import ua.in.citybus.R;

public final class LayoutIds {

    public static int fragment_search_results = R.layout.fragment_search_results;

    public static int fragment_tracking = R.layout.fragment_tracking;

}
