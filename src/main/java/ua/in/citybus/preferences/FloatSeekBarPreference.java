/*
 * Stores a float preference chosen with a SeekBar whose integer progress counts steps above a
 * minimum. The constructor reads min, max, step, a format string and a continuous-update flag from
 * styled attributes. onSetInitialValue loads the persisted float, and onBindViewHolder maps that
 * value onto the bound seek bar. While the user drags, onProgressChanged updates the shown text
 * and, if continuousUpdate is set, offers the value to the change listener. onStopTrackingTouch
 * computes the final value and persists it. The seekBar and valueText fields stay null until the
 * first bind.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import res.Ids;
import res.Layouts;
import res.Styleables;

/**
 * Seek bar preference that supports float values.
 */
public final class FloatSeekBarPreference extends Preference
    implements SeekBar.OnSeekBarChangeListener {

  private SeekBar seekBar;
  private TextView valueText;
  boolean continuousUpdate;
  private String valueFormat;
  private float currentValue;
  private float defaultValue;
  private float minValue;
  private float maxValue;
  private float step;

  public FloatSeekBarPreference(final Context context) {
    this(context, null);
  }

  private void syncSeekBar() {
    if (seekBar != null) {
      // Progress counts whole steps, and the cast truncates, so a range that is not a whole number
      // of steps loses its last partial step: min 0, max 1 and step 0.3 give a max of 3, which
      // reaches values up to 0.9.
      seekBar.setMax((int) ((maxValue - minValue) / step));
      seekBar.setProgress((int) ((currentValue - minValue) / step));
    }
  }

  /**
   * Before any bind the progress term is skipped and minValue is returned.
   */
  public float getValueFromProgress() {
    return minValue + (seekBar != null ? seekBar.getProgress() * step : 0);
  }

  public void setMinValue(final float minValue) {
    this.minValue = minValue;
    syncSeekBar();
  }

  /**
   * Persists the value and calls notifyChanged, so the next bind moves the bar to it; the change
   * listener is not consulted here.
   */
  public void setCurrentValue(final float currentValue) {
    this.currentValue = currentValue;
    persistFloat(currentValue);
    notifyChanged();
  }

  @Override public void onBindViewHolder(final PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // Only the seek bar reacts to touch; the preference row itself takes no clicks.
    holder.itemView.setClickable(false);
    seekBar = (SeekBar) holder.findViewById(Ids.seekbar);
    valueText = (TextView) holder.findViewById(Ids.seekbarValue);
    seekBar.setOnSeekBarChangeListener(this);
    seekBar.setMax((int) ((maxValue - minValue) / step));
    seekBar.setProgress((int) ((currentValue - minValue) / step));
    seekBar.setEnabled(isEnabled());
    // With the default format %3.1f, a value of 0.5 shows as "0.5".
    valueText.setText(String.format(valueFormat, currentValue));
  }

  @Override protected Object onGetDefaultValue(TypedArray a, int index) {
    // Keeps the XML default so onSetInitialValue can fall back to it when no Float default is
    // passed in.
    return (defaultValue = a.getFloat(index, 0f));
  }

  @Override protected void onSetInitialValue(Object defaultValue) {
    currentValue = getPersistedFloat(defaultValue instanceof Float ? ((Number) defaultValue).floatValue() : this.defaultValue);
  }

  public FloatSeekBarPreference(final Context context, final AttributeSet attrs) {
    this(context, attrs, preferenceres.Attrs.seekBarPreferenceStyle);
  }

  public FloatSeekBarPreference(
      final Context context,
      final AttributeSet attrs,
      final int attrsRes) {
    this(context, attrs, attrsRes, 0);
  }

  public FloatSeekBarPreference(
      final Context context,
      final AttributeSet attrs,
      final int defStyleAttr,
      final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    // The layout must hold views with Ids.seekbar and Ids.seekbarValue, since onBindViewHolder
    // casts them without a check.
    setLayoutResource(Layouts.preferenceFloatSeekbar);
    final TypedArray a = context.obtainStyledAttributes(attrs,
        Styleables.FloatSeekBarPreference, defStyleAttr, defStyleRes);
    continuousUpdate = a.getBoolean(Styleables.FloatSeekBarPreference_continuousUpdate, false);
    minValue = a.getFloat(Styleables.FloatSeekBarPreference_min, 0f);
    maxValue = a.getFloat(Styleables.FloatSeekBarPreference_max, 1f);
    step = a.getFloat(Styleables.FloatSeekBarPreference_step, 0.1f);
    final String s = a.getString(Styleables.FloatSeekBarPreference_format);
    valueFormat = s == null ? "%3.1f" : s;
    a.recycle();
  }

  @Override public void onProgressChanged(final SeekBar seekbar, final int progress,
      final boolean fromUser) {
    // Only user moves count, so the setProgress calls in onBindViewHolder neither change
    // currentValue nor reach the listener. Example: progress 3 with min 0 and step 0.1 gives about
    // 0.3.
    if (fromUser) {
      currentValue = minValue + progress * step;
      valueText.setText(String.format(valueFormat, currentValue));
      if (continuousUpdate) {
        callChangeListener(currentValue);
      }
    }
  }

  @Override public void onStartTrackingTouch(final SeekBar seekbar) {
  }

  @Override public void onStopTrackingTouch(final SeekBar seekbar) {
    // The value is stored only when the touch ends, and only if the change listener accepts it.
    currentValue = minValue + seekbar.getProgress() * step;
    if (callChangeListener(currentValue)) persistFloat(currentValue);
  }
}
