package j5;

import ua.in.citybus.R;

public final class ArrayRes {

    public static int vehicle_types = R.array.vehicle_types;

}
