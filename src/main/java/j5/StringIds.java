package j5;

import ua.in.citybus.R;

public final class StringIds {

    public static int transition_overview = R.string.stops_overview_transition;

    public static int removed_from_favorites = R.string.stop_removed_from_favorites;

    public static int added_to_favorites = R.string.stop_added_to_favorites;

    public static int arrival_minutes = R.string.arrival_minutes;

}
