/*
 * Exposes the tall_banner boolean resource id as one static field.
 */
package resources;

import ua.in.citybus.R;

public final class StopsViewModel {

    public static int tall_banner = R.bool.tall_banner;

}
