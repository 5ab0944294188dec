/*
 * Builds a labelled seek bar over an integer range and shows the value multiplied by scale.
 * Attributes are read once in the constructor. buildView then inflates one of two layouts, fills
 * in the title, optional range labels and value text, and maps currentValue onto the bar as
 * progress above minValue. Progress changes snap the value to stepSize; when the value changes,
 * the text is updated and the listener is notified with the raw and scaled value. Saved state is a
 * Bundle that holds the superclass state and the children's hierarchy states under this view's own
 * entry.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import res.Ids;
import res.Layouts;
import res.Styleables;

/**
 * Seek bar with a title and a formatted value label.
 */
public class CustomSeekBar extends FrameLayout {

  public interface OnValueChangedListener {
    void onValueChanged(SeekBar seekbar, int value, float normalizedValue);
  }

  private OnValueChangedListener listener;
  private SeekBar seekBar;
  private TextView valueText;

  /**
   * Raw integer value; the value shown and reported as normalized is currentValue * scale.
   */
  private int currentValue;
  // 1: layout with range labels, 2: boundless layout
  private int mode;

  // Custom attributes
  private String title;
  private boolean showTitle;
  private boolean showLimits;
  private String valueFormat;

  private int minValue;
  private int maxValue;
  private int stepSize;
  private int defaultValue;
  /**
   * Multiplier from raw to shown values: with scale 0.1 and decimals 1, a raw 25 shows as about
   * 2.5.
   */
  private float scale;

  /**
   * Without attributes every setting takes its default, as in a layout that sets none.
   */
  public CustomSeekBar(final Context c) {
    super(c);
    readAttributes(c, null);
    buildView();
  }

  private void readAttributes(final Context c, final AttributeSet attrs) {
    final TypedArray a
        = c.obtainStyledAttributes(attrs, Styleables.CustomSeekBar);
    title = a.getString(Styleables.CustomSeekBar_title);
    if (title == null) {
      title = "";
    }
    mode = "seekbar_boundless".equals(
        a.getString(Styleables.CustomSeekBar_style)) ?
        2 : 1;
    // When the attribute is absent, the title is shown only if it is non-empty.
    showTitle = a.getBoolean(Styleables.CustomSeekBar_showTitle, title.length() > 0);
    showLimits = a.getBoolean(Styleables.CustomSeekBar_showLimits, true);
    minValue = a.getInt(Styleables.CustomSeekBar_min, 0);
    maxValue = a.getInt(Styleables.CustomSeekBar_max, 100);
    defaultValue = currentValue = a.getInt(Styleables.CustomSeekBar_value, 0);
    scale = a.getFloat(Styleables.CustomSeekBar_scale, 1f);
    stepSize = a.getInt(Styleables.CustomSeekBar_step, 1);
    // decimals 2 yields the format "%.2f", which is used for the range labels and for the value.
    valueFormat = "%." + a.getInt(Styleables.CustomSeekBar_decimals, 0) + "f";
    a.recycle();
  }

  private void buildView() {
    // Both layouts must hold the title, value and seek bar views; the range label views are looked
    // up only in the mode 1 layout.
    final View v = View.inflate(getContext(), mode == 1 ? Layouts.customSeekbar : Layouts.customSeekbarBoundless, null);

    final TextView tv = v.findViewById(Ids.seekbarTitle);
    tv.setText(title);
    tv.setVisibility(showTitle ? VISIBLE : GONE);

    if (mode == 1) {
      final TextView rangeStart = v.findViewById(Ids.seekbarMin);
      rangeStart.setText(String.format(valueFormat,
          minValue * scale));
      final TextView rangeEnd = v.findViewById(Ids.seekbarMax);
      rangeEnd.setText(String.format(valueFormat,
          maxValue * scale));
      if (!showLimits) {
        rangeStart.setVisibility(View.GONE);
        rangeEnd.setVisibility(View.GONE);
      }
    }

    valueText = v.findViewById(Ids.seekbarValue);
    valueText.setText(String.format(valueFormat,
        getNormalizedValue()));

    seekBar = v.findViewById(Ids.seekbar);
    // Progress runs from 0 to max minus min: with min 10 and max 50 the bar max is 40, and the
    // value 10 sits at progress 0.
    seekBar.setMax(maxValue - minValue);
    seekBar.setProgress(currentValue - minValue);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(final SeekBar seekbar) {
      }

      @Override
      public void onStartTrackingTouch(final SeekBar seekbar) {
      }

      @Override
      public void onProgressChanged(final SeekBar seekbar, final int progress,
                                    final boolean fromUser) {
        final int prev = currentValue;
        // The step grid is measured from minValue, not from zero: with min 5 and step 10, progress
        // 27 gives (27 / 10) * 10 + 5 = 25.
        currentValue = (progress / stepSize)
            * stepSize + minValue;
        // Moves within one step leave the snapped value unchanged, so they update neither the text
        // nor the listener.
        if (prev != currentValue) {
          valueText.setText(String.format(valueFormat,
              getNormalizedValue()));
          if (listener != null) {
            listener.onValueChanged(seekbar, currentValue,
                getNormalizedValue());
          }
        }
      }
    });
    addView(v);
  }

  /**
   * Each child reads its state from the shared array filled by saveChildStates.
   */
  void restoreChildStates(final SparseArray<Parcelable> children) {
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).restoreHierarchyState(children);
    }
  }

  SparseArray<Parcelable> saveChildStates() {
    final SparseArray<Parcelable> childStates = new SparseArray<>();
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).saveHierarchyState(childStates);
    }
    return childStates;
  }

  public CustomSeekBar(final Context c, final AttributeSet attrs) {
    super(c, attrs);
    readAttributes(c, attrs);
    buildView();
  }

  @Override
  protected void dispatchRestoreInstanceState(final SparseArray<Parcelable> children) {
    // The framework restores only this view's own state; the children get theirs through
    // onRestoreInstanceState.
    dispatchThawSelfOnly(children);
  }

  @Override
  protected void dispatchSaveInstanceState(final SparseArray<Parcelable> container) {
    // Children are left out of the parent's id-keyed array, so children of several instances that
    // share ids cannot overwrite each other there; onSaveInstanceState stores them instead.
    dispatchFreezeSelfOnly(container);
  }

  public float getNormalizedValue() {
    return currentValue * scale;
  }

  @Override
  protected void onRestoreInstanceState(final Parcelable state) {
    // A state that is not a Bundle is handed to the superclass unchanged.
    if (state instanceof Bundle) {
      final Bundle bundle = (Bundle) state;
      restoreChildStates(bundle
          .getSparseParcelableArray("SPARSE_STATE_KEY"));
      super.onRestoreInstanceState(bundle.getParcelable("SUPER_STATE_KEY"));
    } else {
      super.onRestoreInstanceState(state);
    }
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Bundle bundle = new Bundle();
    bundle.putParcelable("SUPER_STATE_KEY", super.onSaveInstanceState());
    bundle.putSparseParcelableArray("SPARSE_STATE_KEY",
        saveChildStates());
    return bundle;
  }

  public void setDefaultValue(final float initValue) {
    // The stored default is raw: with scale 0.5, an init value of 2.5 becomes 5.
    defaultValue = (int) (initValue / scale);
    setNormalizedValue(initValue);
  }

  public void setNormalizedValue(final float value) {
    setValue((int) (value / scale));
  }

  public void setOnValueChangeListener(final OnValueChangedListener listener) {
    this.listener = listener;
  }

  public void setValue(final int value) {
    // The value is neither snapped nor clamped here. If the progress changes, setProgress triggers
    // onProgressChanged, which snaps currentValue and notifies the listener when snapping alters
    // it.
    currentValue = value;
    valueText.setText(String.format(valueFormat,
        getNormalizedValue()));
    seekBar.setProgress(currentValue - minValue);
  }
}
