/*
 * Array resource id of the vehicle types list, under the field name route_types.
 */
package common;

import ua.in.citybus.R;

public final class ArrayRes {

    public static int route_types = R.array.vehicle_types;

}
