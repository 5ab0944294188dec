/*
 * Sizes and draws a text view to the tight pixel bounds of its glyphs, not to the font's line
 * height and padding. updateTextBounds measures the current text with the view's paint into
 * bounds. onMeasure sizes the view from those bounds, and onDraw shifts the text so the top-left
 * corner of the bounds lands at the origin.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewWithoutPaddings extends AppCompatTextView {

  private final Paint paint;
  private final Rect bounds;

  public TextViewWithoutPaddings(final Context context) {
    super(context);
    paint = getPaint();
    bounds = new Rect();
  }

  private String updateTextBounds() {
    final String text = getText().toString();
    final int length = text.length();
    paint.setTextSize(getTextSize());
    paint.getTextBounds(text, 0, length, bounds);
    if (length == 0) {
      // Empty text gets zero width, so onMeasure yields a width of 1 pixel.
      bounds.right = bounds.left;
    }
    return text;
  }

  public TextViewWithoutPaddings(final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);
    paint = getPaint();
    bounds = new Rect();
  }

  @Override protected void onDraw(final Canvas canvas) {
    final String text = updateTextBounds();
    final int left = bounds.left;
    final int bottom = bounds.bottom;
    bounds.offset(-bounds.left, -bounds.top);
    paint.setAntiAlias(true);
    paint.setColor(getCurrentTextColor());
    // Example: with bounds left 2, top -20 and bottom 5, the offset makes bottom 25, so the text
    // is drawn at x -2 with baseline 20, and its glyph tops reach y 0.
    canvas.drawText(text, -left, bounds.bottom - bottom, paint);
  }

  @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    updateTextBounds();
    // The height is bottom minus top, 25 for top -20 and bottom 5, and the width is the glyph
    // width plus one pixel.
    setMeasuredDimension(bounds.width() + 1, 0 - bounds.top + bounds.bottom);
  }
}
