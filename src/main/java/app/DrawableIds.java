/*
 * Exposes drawable resource ids as static fields: a logo placeholder and one image for each of
 * three availability levels.
 */
package app;

import ua.in.citybus.R;

public final class DrawableIds {

    public static int logoPlaceholder = R.drawable.city_logo_placeholder;

    public static int availabilityHigh = R.drawable.city_availability_high;

    public static int availabilityMedium = R.drawable.city_availability_medium;

    public static int availabilityLow = R.drawable.city_availability_low;

}
