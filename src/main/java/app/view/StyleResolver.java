/*
 * Wraps a Context in a ContextThemeWrapper for the style found under attribute c_2.D. It then
 * applies the theme named by android:theme or c_2.a0 on top, so views built from the result
 * resolve attributes from that style.
 */
package app.view;

import Y1.c_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public class StyleResolver {

  private static final int[] themeAttrs = {
      android.R.attr.theme,
      c_2.a0
  };
  private static final int[] styleAttrs = {
      c_2.D
  };

  private static int getThemeStyleResId(Context ctx, AttributeSet attrs) {
    TypedArray typedArray = ctx.obtainStyledAttributes(attrs, themeAttrs);
    int resId1 = typedArray.getResourceId(0, 0);
    int resId2 = typedArray.getResourceId(1, 0);
    typedArray.recycle();
    // android:theme takes priority over c_2.a0, and 0 means neither was set.
    return resId1 != 0 ? resId1 : resId2;
  }

  private static int getStyleResId(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray typedArray = ctx.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
    int styleRes = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return styleRes;
  }

  public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int styleResId = StyleResolver.getStyleResId(context, attrs, defStyleAttr, defStyleRes);
    // A context already wrapped with the same style is reused, so repeated calls do not stack
    // wrappers.
    boolean wrapped = (context instanceof ContextThemeWrapper
        && ((ContextThemeWrapper) context).getThemeResId() == styleResId);
    if (styleResId != 0 && !wrapped) {
      Context themedContext = new ContextThemeWrapper(context, styleResId);
      // Theme attributes are read from the original context.
      int themeId = StyleResolver.getThemeStyleResId(context, attrs);
      if (themeId != 0) {
        // force set to true lets the overlay replace values that the wrapped style has already
        // set.
        themedContext.getTheme().applyStyle(themeId, true);
      }
      return themedContext;
    }
    return context;
  }
}
