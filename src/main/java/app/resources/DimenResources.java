/*
 * Holds one int resource id in a public static field that is not final.
 */
package app.resources;

public final class DimenResources {

    public static int resId = 2131230915;

}
