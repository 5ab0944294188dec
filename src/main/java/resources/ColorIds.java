/*
 * Exposes the marker color resource id as one static field.
 */
package resources;

import ua.in.citybus.R;

public final class ColorIds {

    public static int markerColor = R.color.markerColor;

}
