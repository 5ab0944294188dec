/*
 * Exposes three color resource ids, one per availability level, as mutable static fields.
 */
package app;

import ua.in.citybus.R;

public final class ColorIds {

    public static int availabilityHigh = R.color.city_availability_high;

    public static int availabilityMedium = R.color.city_availability_medium;

    public static int availabilityLow = R.color.city_availability_low;

}
