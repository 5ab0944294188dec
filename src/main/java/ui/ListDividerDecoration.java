/*
 * Decorates a RecyclerView: getItemOffsets reserves space below each row equal to the divider's
 * height, and onDraw paints the divider into that space for each visible child. Both methods use
 * isLast, so the last adapter item and any child without an adapter position get neither space nor
 * a divider. When the theme defines no list divider, nothing is reserved or drawn.
 */
package ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between the rows of a vertical list, inset from the start and
 * the end by the given pixels. The last row gets no divider.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int insetStart;
    private final int insetEnd;

    public ListDividerDecoration(Context context, int insetStart, int insetEnd) {
        // Reads android:listDivider from the context's theme. The TypedArray is recycled once the
        // drawable has been taken from it.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
        this.insetStart = insetStart;
        this.insetEnd = insetEnd;
    }

    private boolean isLast(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // A child with NO_POSITION, for example one being removed, is treated like the last row
        // and gets no divider.
        return position == RecyclerView.NO_POSITION || position == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int height = divider == null || isLast(view, parent) ? 0 : divider.getIntrinsicHeight();
        // Only the bottom offset is set, so the divider sits in the gap below the row.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // In right-to-left layouts the start is on the right, so the two insets swap sides. For
        // example, insetStart 16 and insetEnd 0 give a left edge of paddingLeft in RTL and
        // paddingLeft + 16 otherwise.
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int left = parent.getPaddingLeft() + (rtl ? insetEnd : insetStart);
        int right = parent.getWidth() - parent.getPaddingRight() - (rtl ? insetStart : insetEnd);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            // Translation is added so that the divider follows its row while the row is animating.
            int top = child.getBottom() + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
