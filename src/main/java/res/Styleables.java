/*
 * Exposes the styleable attribute arrays of CustomSeekBar, MapScaleView and
 * FloatSeekBarPreference, with the index of each attribute in its array. The arrays go to
 * obtainStyledAttributes, and the int fields are indexes into the TypedArray it returns. Each
 * index means something only with its own array.
 */
package res;

import ua.in.citybus.R;

public final class Styleables {

    /**
     * Array fields hold the same array reference as R, so writing into one changes it for every
     * user.
     */
    public static int[] CustomSeekBar = R.styleable.CustomSeekBar;

    public static int CustomSeekBar_title = R.styleable.CustomSeekBar_title;

    /**
     * The style suffix reads the index of the seekbarStyle attribute.
     */
    public static int CustomSeekBar_style = R.styleable.CustomSeekBar_seekbarStyle;

    public static int CustomSeekBar_showTitle = R.styleable.CustomSeekBar_showTitle;

    public static int CustomSeekBar_showLimits = R.styleable.CustomSeekBar_showLimits;

    public static int CustomSeekBar_min = R.styleable.CustomSeekBar_min;

    public static int CustomSeekBar_max = R.styleable.CustomSeekBar_max;

    public static int CustomSeekBar_value = R.styleable.CustomSeekBar_value;

    public static int CustomSeekBar_scale = R.styleable.CustomSeekBar_scale;

    public static int CustomSeekBar_step = R.styleable.CustomSeekBar_step;

    public static int CustomSeekBar_decimals = R.styleable.CustomSeekBar_decimals;

    public static int[] MapScaleView = R.styleable.MapScaleView;

    public static int MapScaleView_alignEnd = R.styleable.MapScaleView_alignEnd;

    public static int MapScaleView_color = R.styleable.MapScaleView_color;

    public static int MapScaleView_outlineColor = R.styleable.MapScaleView_outlineColor;

    public static int[] FloatSeekBarPreference = R.styleable.FloatSeekBarPreference;

    public static int FloatSeekBarPreference_continuousUpdate = R.styleable.FloatSeekBarPreference_continuousUpdate;

    /**
     * The min, max and step fields read the minValue, maxValue and stepValue attribute indexes.
     */
    public static int FloatSeekBarPreference_min = R.styleable.FloatSeekBarPreference_minValue;

    public static int FloatSeekBarPreference_max = R.styleable.FloatSeekBarPreference_maxValue;

    public static int FloatSeekBarPreference_step = R.styleable.FloatSeekBarPreference_stepValue;

    public static int FloatSeekBarPreference_format = R.styleable.FloatSeekBarPreference_format;

}
