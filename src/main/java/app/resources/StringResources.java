/*
 * Fifteen int resource ids kept in public static fields. None of them is final, so any code can
 * reassign them and every read sees the current value.
 */
package app.resources;

public final class StringResources {

    public static int string1 = 2131886164;

    public static int string2 = 2131886165;

    public static int string3 = 2131886166;

    public static int string4 = 2131886167;

    public static int string5 = 2131886168;

    public static int string6 = 2131886169;

    public static int string7 = 2131886170;

    public static int string8 = 2131886171;

    /**
     * The values rise by one from field to field, except here, where one value is skipped between
     * string8 and string9.
     */
    public static int string9 = 2131886173;

    public static int string10 = 2131886174;

    public static int string11 = 2131886175;

    public static int string12 = 2131886176;

    public static int string13 = 2131886177;

    public static int string14 = 2131886178;

    public static int string15 = 2131886179;

}
