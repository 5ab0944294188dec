/*
 * Exposes the banner pulse animator resource id through one static field.
 */
package res;

import ua.in.citybus.R;

public final class AnimatorIds {

    public static int banner_pulse = R.animator.banner_pulse;

}
