/*
 * Exposes two animation resource ids as static fields for other code to use.
 */
package app;

import ua.in.citybus.R;

public final class Animations {

    public static int enter = R.anim.city_enter;

    public static int exit = R.anim.city_exit;

}
