/*
 * Holds three array resource IDs from R.array, each named for vehicle types as in R.
 */
package j5;

import ua.in.citybus.R;

public final class ArrayRes {

    public static int vehicle_types = R.array.vehicle_types;

    public static int vehicle_type_names = R.array.vehicle_type_names;

    public static int vehicle_type_values = R.array.vehicle_type_values;

}
