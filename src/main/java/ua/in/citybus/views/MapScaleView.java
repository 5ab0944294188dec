/*
 * Draws a two-line map scale, one metric and one imperial, for the camera passed to updateCamera.
 * updateCamera stores zoom and latitude, then updateScales runs computeScale for both unit
 * systems. Each run picks the largest round distance that fits barWidth and works out its length
 * in pixels. onMeasure sets barWidth from the width spec and recomputes the scales when it
 * changes. onDraw strokes a shared baseline with a tick at the end of each scale, draws an outline
 * pass under the lines and labels, and mirrors everything against the right edge when alignEnd is
 * set.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;

import res.Styleables;

/**
 * View showing scale according to map zoom level.
 */
public class MapScaleView extends View {

  /**
   * Candidate lengths in meters; computeScale searches them from the largest down.
   */
  private static final double[] METRIC_SCALES =
      {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000,
          5000, 10000, 20000, 50000, 100000, 200000,
          500000, 1000000, 2000000};
  /**
   * Candidate lengths in feet; from 5280 on they are whole miles, for example 26400 ft is 5 mi.
   */
  private static final double[] IMPERIAL_SCALES =
      {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000,
          2000, 5280, 10560, 26400, 52800, 105600,
          264000, 528000, 1056000, 2640000, 5280000, 10560000};

  private final Paint textPaint;
  private final Paint linePaint;
  private final Paint outlinePaint;
  private final Path linePath;
  private final Path outlinePath;

  private final float textHeight;
  private final float tickLength;
  private final float halfStroke;
  private final float outlineStroke;
  private final float textOutlineWidth;
  private final float baselineY;
  private final float density;

  private int maxWidth;
  private int barWidth;
  private int measuredWidth;

  private boolean alignEnd;
  private boolean wrapContent;

  /**
   * A negative zoom and a latitude beyond ±90 mark a camera not yet known; computeScale answers
   * them with null.
   */
  private float zoom = -1;
  private double latitude = -99;
  /**
   * Each pair holds the label text and the bar length in pixels.
   */
  private Pair<String, Float> primaryScale;
  private Pair<String, Float> secondaryScale;

  public MapScaleView(final Context c) {
    this(c, null);
  }

  private String formatDistance(double distance, final boolean metric) {
    // Values are truncated, not rounded: 0.5 gives "50 cm", 1500 gives "1 km", and 10560 ft gives
    // "2 mi".
    return metric ? distance < 1.0 ? (int) (distance * 100) + " cm"
        : distance < 1000.0 ? (int) distance + " m"
        : (int) distance / 1000 + " km"
        : distance < 5280.0 ? (int) distance + " ft"
        : (int) distance / 5280 + " mi";
  }

  /**
   * Compute resolved view dimension from preferred size and constraints.
   *
   * @param preferredSize dimension computed based on other view attributes
   * @param spec          measure spec obtained from the parent view
   * @return actual view dimension, based on the constraints imposed by the parent
   */
  private int resolveDimension(final int preferredSize, final int spec) {
    final int specSize = MeasureSpec.getSize(spec);
    final int mode = MeasureSpec.getMode(spec);
    // EXACTLY takes the spec size, AT_MOST caps the preferred size, and UNSPECIFIED keeps it: a
    // preferred 300 under AT_MOST 200 gives 200.
    return mode == MeasureSpec.EXACTLY ? specSize
        : mode == MeasureSpec.AT_MOST ? Math.min(preferredSize, specSize)
        : preferredSize;
  }

  private void updateScales() {
    primaryScale = computeScale(true);
    secondaryScale = computeScale(false);
    invalidate();
    // Under wrap_content the measured width depends on the scale lengths, so new scales need a new
    // layout pass.
    if (wrapContent) {
      requestLayout();
    }
  }

  /**
   * @return preferred view height in pixels
   */
  int getPreferredHeight() {
    // Room for two text rows, the tick and half the text outline.
    return (int) Math.ceil(2 * textHeight + textOutlineWidth / 2f + tickLength);
  }

  /**
   * @param metric true for metric scale, false to get scale in imperial units
   * @return appropriate scale picked for the barWidth, or null while zoom or latitude are unknown
   */
  Pair<String, Float> computeScale(final boolean metric) {
    // The initial latitude of -99 fails this test too, so no scale exists before the first camera
    // update.
    if (zoom < 0 || Math.abs(latitude) >= 90) {
      return null;
    }
    final double mapSize = 256;
    // Earth's circumference in meters or in feet
    final double earthPerimeter = metric ? 4.00750167E07 : 1.3147971358267717E08;
    // Ground distance per screen pixel at zoom 0 on the equator: the world spans 256 units at zoom
    // 0, and dividing by density converts those units to physical pixels.
    final double pixelsPerTile = earthPerimeter / mapSize / density;
    final double metersPerPixel =
        pixelsPerTile * Math.cos(latitude * Math.PI / 180) / Math.pow(2, zoom);
    final double pixelsInMeters = barWidth * metersPerPixel;
    // Starting above pixelsInMeters guarantees at least one pass of the loop.
    double scaleUnits = pixelsInMeters + 1;
    double[] scales = metric ? METRIC_SCALES : IMPERIAL_SCALES;
    // The loop stops at the first scale, counting from the top, that fits; if none fits it ends on
    // 1. Example: density 2, zoom 15, latitude 0 gives about 2.39 m per pixel, so a 200 px bar
    // covers about 478 m and 200 m is chosen.
    for (int i = scales.length; scaleUnits > pixelsInMeters && i > 0; i--) {
      scaleUnits = scales[i - 1];
    }
    final String scaleText = formatDistance(scaleUnits, metric);
    // Continuing the example, 200 m divided by 2.39 m per pixel gives a bar of about 84 px.
    return Pair.create(scaleText, (float) (scaleUnits / metersPerPixel));
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // maxWidth is the preferred bar width; under AT_MOST the parent's width can shrink it.
    final int newBarWidth = resolveDimension(maxWidth, widthMeasureSpec);
    final int barHeight = resolveDimension(getPreferredHeight(), heightMeasureSpec);
    if (barWidth != newBarWidth) {
      barWidth = newBarWidth;
      updateScales();
    }
    final int specSize = MeasureSpec.getSize(widthMeasureSpec);
    final int mode = MeasureSpec.getMode(widthMeasureSpec);
    // Outside EXACTLY the width comes from getPreferredWidth, which is the longer bar plus one
    // stroke once both scales exist.
    final int measuredWidth = mode == MeasureSpec.EXACTLY ? specSize
        : getPreferredWidth();
    wrapContent = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
    // onDraw uses this width as the right edge when alignEnd is set.
    this.measuredWidth = measuredWidth;
    setMeasuredDimension(measuredWidth, barHeight);
  }

  /**
   * @return preferred view width in pixels
   */
  int getPreferredWidth() {
    // No scale before the first updateCamera: the bar width stands in.
    if (primaryScale == null || secondaryScale == null) {
      return maxWidth;
    }
    return (int) Math.ceil(Math.max(primaryScale.second,
        secondaryScale.second) + linePaint.getStrokeWidth());
  }

  @Override
  public void onDraw(final Canvas canvas) {
    if (primaryScale == null || secondaryScale == null) {
      return;
    }
    // With no measured width, right alignment would put everything at x 0, so the flag is switched
    // off for good.
    if (alignEnd && measuredWidth == 0) {
      alignEnd = false;
    }
    final float startPosition = alignEnd ? measuredWidth : 0;
    boolean inverse = false;
    float lineLength = Math.max(primaryScale.second, secondaryScale.second);
    float subLineLength = Math.min(primaryScale.second, secondaryScale.second);
    // inverse means the metric bar is longer. Each tick then points toward the label of its own
    // unit: the long tick goes up to the first row and the short one down to the second.
    if (primaryScale.second > secondaryScale.second) {
      inverse = true;
    }
    if (alignEnd) {
      // Right alignment turns the lengths into x positions counted from the right edge: a width of
      // 300 and a bar of 84 put the tick at x 216.
      lineLength = measuredWidth - lineLength;
      subLineLength = measuredWidth - subLineLength;
    }
    // Baseline of the second label row, below the tick.
    final float secondText = 2 * textHeight + tickLength;
    final float halfTextHeight = textHeight / 2;
    linePath.rewind();
    // The line starts half a stroke in from the edge while the outline starts at the edge, so the
    // outline also borders the line's start.
    linePath.moveTo(Math.abs(startPosition - halfStroke), baselineY);
    linePath.lineTo(lineLength, baselineY);
    linePath.lineTo(lineLength, inverse ?
        textHeight - halfTextHeight : textHeight + tickLength + halfTextHeight);
    linePath.moveTo(subLineLength, baselineY);
    linePath.lineTo(subLineLength, inverse ?
        textHeight + tickLength + halfTextHeight : textHeight - halfTextHeight);
    outlinePath.rewind();
    outlinePath.moveTo(startPosition, baselineY);
    outlinePath.lineTo(lineLength, baselineY);
    outlinePath.lineTo(lineLength, inverse ?
        textHeight - halfTextHeight - halfStroke : textHeight + tickLength + halfTextHeight + halfStroke);
    outlinePath.moveTo(subLineLength, baselineY);
    outlinePath.lineTo(subLineLength, inverse ?
        textHeight + tickLength + halfTextHeight + halfStroke :
        textHeight - halfTextHeight - halfStroke);
    // outlinePaint serves both the line outline and the text outline, so its stroke width is set
    // before each use.
    outlinePaint.setStrokeWidth(outlineStroke);
    canvas.drawPath(outlinePath, outlinePaint);
    canvas.drawPath(linePath, linePaint);

    final Paint.Align textAlign = alignEnd ? Paint.Align.RIGHT : Paint.Align.LEFT;
    textPaint.setTextAlign(textAlign);
    outlinePaint.setTextAlign(textAlign);
    outlinePaint.setStrokeWidth(textOutlineWidth);
    // Each label is drawn twice, first the outline stroke and then the fill, so the text stands
    // out from the map beneath it.
    canvas.drawText(primaryScale.first, startPosition, textHeight, outlinePaint);
    canvas.drawText(primaryScale.first, startPosition, textHeight, textPaint);
    canvas.drawText(secondaryScale.first, startPosition, secondText, outlinePaint);
    canvas.drawText(secondaryScale.first, startPosition, secondText, textPaint);
  }

  public MapScaleView(final Context c, final AttributeSet attrs) {
    this(c, attrs, 0);
  }

  public MapScaleView(final Context c, final AttributeSet attrs, final int defStyleAttr) {
    super(c, attrs, defStyleAttr);
    textPaint = new Paint();
    linePaint = new Paint();
    outlinePaint = new Paint();
    linePath = new Path();
    outlinePath = new Path();
    density = getResources().getDisplayMetrics().density;
    // Default preferred bar width of 100 density-independent pixels; the android:maxWidth
    // attribute read below can replace it.
    maxWidth = (int) (100 * density);

    int contentColor = Color.parseColor("#DD000000");
    int outlineColor = Color.parseColor("#FFFFFF");
    final TypedArray a = c.getTheme().obtainStyledAttributes(
        attrs, Styleables.MapScaleView, 0, 0);
    try {
      alignEnd = a.getBoolean(Styleables.MapScaleView_alignEnd, false);
      contentColor = a.getColor(Styleables.MapScaleView_color, contentColor);
      outlineColor = a.getColor(Styleables.MapScaleView_outlineColor, outlineColor);
    } finally {
      a.recycle();
    }

    final TypedArray as = c.getTheme().obtainStyledAttributes(
        attrs, new int[]{android.R.attr.maxWidth}, 0, 0);
    try {
      // Index 0 refers to the single attribute requested in this array.
      maxWidth = as.getDimensionPixelSize(0, maxWidth);
    } finally {
      as.recycle();
    }

    final float contentStroke = 1.333f * density;
    outlineStroke = contentStroke * 2;
    halfStroke = contentStroke / 2;
    textOutlineWidth = 2 * density;
    tickLength = contentStroke * 6;

    textPaint.setAntiAlias(true);
    textPaint.setColor(contentColor);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTextSize(10.0f * density);

    linePaint.setAntiAlias(true);
    linePaint.setColor(contentColor);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(contentStroke);

    // Copies the line settings, so the outlines share its anti-aliasing and stroke style and
    // differ in color and text size.
    outlinePaint.set(linePaint);
    outlinePaint.setColor(outlineColor);
    outlinePaint.setTextSize(textPaint.getTextSize());
    outlinePaint.setTypeface(textPaint.getTypeface());

    final Rect r = new Rect();
    // The text height comes from the digits and unit letters that labels use, so both rows get a
    // fixed height whatever text is shown.
    outlinePaint.getTextBounds("0123456789kmift", 0, 15, r);
    textHeight = r.height();
    // The baseline sits half a tick below the first text row, so the ticks can reach both label
    // rows.
    baselineY = textHeight + tickLength / 2;
  }

  public void setAlignEnd(final boolean alignEnd) {
    this.alignEnd = alignEnd;
    invalidate();
  }

  public void setColor(final int color) {
    textPaint.setColor(color);
    linePaint.setColor(color);
    invalidate();
  }

  public void setOutlineColor(final int outlineColor) {
    outlinePaint.setColor(outlineColor);
    invalidate();
  }

  public void updateCamera(final CameraPosition p) {
    // Changes smaller than 0.01 zoom and 0.1 degrees latitude are ignored, so small camera moves
    // cause no recompute or relayout.
    if (Math.abs(p.zoom - zoom) < 0.01
        && Math.abs(p.target.latitude - latitude) < 0.1) {
      return;
    }
    zoom = p.zoom;
    latitude = p.target.latitude;
    updateScales();
  }
}
