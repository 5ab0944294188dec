package ua.in.citybus.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.util.ObjectsCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * A FrameLayout that passes the system window insets on to each of its visible child views.
 */
public class WindowInsetsFrameLayout extends FrameLayout {

    /**
     * Holds either a Rect from fitSystemWindows or WindowInsets from onApplyWindowInsets.
     */
    private Object mInsets;

    public WindowInsetsFrameLayout(final Context context) {
        super(context);
    }

    public WindowInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected boolean fitSystemWindows(final Rect insets) {
        if (!ObjectsCompat.equals(mInsets, insets)) {
            if (!(mInsets instanceof Rect)) {
                mInsets = new Rect(insets);
            } else {
                ((Rect) mInsets).set(insets);
            }
            // Force request layout so child views
            // can inspect the insets again
            requestLayout();
        }
        // Reports the insets as handled so the framework does not pass them on.
        return true;
    }

    @Override public WindowInsets onApplyWindowInsets(final WindowInsets insets) {
        if (!ObjectsCompat.equals(mInsets, insets)) {
            mInsets = insets;
            // Force request layout so child views
            // receive the insets again in onMeasure
            requestLayout();
        }
        // Consumed here so the framework does not hand them to children one after another;
        // onMeasure gives every child the full insets instead.
        return insets.consumeSystemWindowInsets();
    }

    @SuppressLint("DrawAllocation") @Override protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        if (mInsets != null) {
            // Insets from fitSystemWindows reach the children as system window insets.
            final WindowInsets insets = mInsets instanceof Rect ? new WindowInsetsCompat.Builder()
                    .setSystemWindowInsets(Insets.of((Rect) mInsets)).build().toWindowInsets()
                    : (WindowInsets) mInsets;
            // Re-dispatched on every measure pass, so children added later still receive the
            // insets.
            for (int i = 0, count = getChildCount(); i < count; i++) {
                final View child = getChildAt(i);
                // GONE children are skipped; INVISIBLE ones still receive insets.
                if (child.getVisibility() != View.GONE) {
                    child.dispatchApplyWindowInsets(insets);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
