package ua.in.citybus.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import j5.LayoutIds;
import j5.ViewIds;

/**
 * A hint laid over the whole activity: the screen is dimmed except for a hole around the target
 * view (no hole without a target), with a title, a text, a dismiss button and an optional skip
 * button. A showcase with an id is shown only once: its status is stored when it appears.
 */
public class ShowcaseView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {

    private static final int MASK_COLOUR = 0xdd000000;
    private static final int SHAPE_RECTANGLE = 0;
    private static final int SHAPE_CIRCLE = 1;
    private static final int SHAPE_ROUNDED = 2;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final View content;
    private final TextView titleView;
    private final TextView contentView;
    private final TextView skipButton;
    private final TextView dismissButton;

    private View target;
    private RectF textHole;
    private int offsetX = 0;
    private int offsetY = 0;
    private int verticalOffset = 0;
    private int shape = SHAPE_RECTANGLE;
    private String showcaseId;
    private ShowcaseListener listener;
    private DetachedListener detachedListener;
    private boolean dismissed = false;

    public ShowcaseView(Context context) {
        super(context);
        inflate(context, LayoutIds.showcaseContent, this);
        content = findViewById(ViewIds.showcaseContent);
        titleView = findViewById(ViewIds.showcaseTitle);
        contentView = findViewById(ViewIds.showcaseText);
        skipButton = findViewById(ViewIds.showcaseSkip);
        dismissButton = findViewById(ViewIds.showcaseDismiss);
        dismissButton.setOnClickListener(v -> hide());

        maskPaint.setColor(MASK_COLOUR);
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        setWillNotDraw(false);
        // Taps must not reach the screen below while the hint is up.
        setClickable(true);
    }

    /**
     * Adds the showcase over the activity's window. An id that has been shown before makes it
     * return false without showing anything.
     */
    public boolean show(Activity activity) {
        if (showcaseId != null) {
            ShowcaseStorage storage = new ShowcaseStorage(activity, showcaseId);
            if (storage.getShownCount() == ShowcaseStorage.COMPLETED) {
                return false;
            }
            storage.setShownCount(ShowcaseStorage.COMPLETED);
        }

        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        window.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        getViewTreeObserver().addOnPreDrawListener(this);
        if (listener != null) {
            listener.onDisplayed(this);
        }
        return true;
    }

    /**
     * Dismisses the showcase as the user does: listeners hear it once, then it is detached.
     */
    public void hide() {
        if (!dismissed) {
            dismissed = true;
            if (listener != null) {
                listener.onDismissed(this);
            }
        }
        detach();
    }

    /**
     * Removes the showcase from the window. The detached listener learns whether it was
     * dismissed first.
     */
    public void detach() {
        if (getParent() == null) {
            return;
        }
        getViewTreeObserver().removeOnPreDrawListener(this);
        ((ViewGroup) getParent()).removeView(this);
        if (detachedListener != null) {
            detachedListener.onDetached(this, dismissed);
        }
    }

    public void setDetachedListener(DetachedListener detachedListener) {
        this.detachedListener = detachedListener;
    }

    public void setSkipListener(View.OnClickListener skipListener) {
        skipButton.setOnClickListener(skipListener);
    }

    /**
     * The hole around the target in this view's coordinates, grown by the offsets; null without
     * a target.
     */
    private RectF getHole() {
        if (target == null) {
            return null;
        }
        int[] targetLocation = new int[2];
        int[] location = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(location);
        float left = targetLocation[0] - location[0];
        float top = targetLocation[1] - location[1];
        RectF hole = new RectF(left, top, left + target.getWidth(), top + target.getHeight());
        hole.inset(-offsetX, -offsetY);
        return hole;
    }

    /**
     * The text goes below a target in the upper half and above one in the lower half, the
     * vertical offset further away; without a target it is centred.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutParams params = (LayoutParams) content.getLayoutParams();
        RectF hole = getHole();
        textHole = hole;
        params.topMargin = 0;
        params.bottomMargin = 0;
        if (hole == null) {
            params.gravity = Gravity.CENTER_VERTICAL;
        } else if (hole.centerY() < height / 2f) {
            params.gravity = Gravity.TOP;
            params.topMargin = Math.max(0, (int) hole.bottom + verticalOffset);
        } else {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = Math.max(0, height - (int) hole.top + verticalOffset);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Places the text again when the target has moved since it was placed.
     */
    @Override
    public boolean onPreDraw() {
        RectF hole = getHole();
        if (hole != null && !hole.equals(textHole)) {
            requestLayout();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        maskPath.reset();
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        RectF hole = getHole();
        if (hole != null) {
            if (shape == SHAPE_CIRCLE) {
                float radius = Math.max(hole.width(), hole.height()) / 2;
                maskPath.addCircle(hole.centerX(), hole.centerY(), radius, Path.Direction.CW);
            } else {
                float radius = shape == SHAPE_ROUNDED ? hole.height() / 2 : 0;
                maskPath.addRoundRect(hole, radius, radius, Path.Direction.CW);
            }
        }
        canvas.drawPath(maskPath, maskPaint);
        super.dispatchDraw(canvas);
    }

    /**
     * Builds a showcase for an activity; texts are string resources.
     */
    public static class ShowcaseViewBuilder {
        private final ShowcaseView showcaseView;

        public ShowcaseViewBuilder(Activity activity) {
            showcaseView = new ShowcaseView(activity);
        }

        public ShowcaseViewBuilder withoutTarget() {
            showcaseView.target = null;
            return this;
        }

        public ShowcaseViewBuilder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public ShowcaseViewBuilder setTitleText(int resId) {
            showcaseView.titleView.setText(resId);
            return this;
        }

        public ShowcaseViewBuilder setContentText(int resId) {
            showcaseView.contentView.setText(resId);
            return this;
        }

        public ShowcaseViewBuilder setDismissText(int resId) {
            showcaseView.dismissButton.setText(resId);
            return this;
        }

        /**
         * The skip button shows only once it has a text.
         */
        public ShowcaseViewBuilder setSkipText(int resId) {
            showcaseView.skipButton.setText(resId);
            showcaseView.skipButton.setVisibility(View.VISIBLE);
            return this;
        }

        public ShowcaseViewBuilder setShowcaseId(String showcaseId) {
            showcaseView.showcaseId = showcaseId;
            return this;
        }

        /**
         * Grows the hole by x pixels left and right and y pixels above and below the target.
         */
        public ShowcaseViewBuilder setOffset(int x, int y) {
            showcaseView.offsetX = x;
            showcaseView.offsetY = y;
            return this;
        }

        /**
         * Pixels between the hole and the text (negative brings the text closer).
         */
        public ShowcaseViewBuilder setVerticalOffset(int offset) {
            showcaseView.verticalOffset = offset;
            return this;
        }

        public ShowcaseViewBuilder setListener(ShowcaseListener listener) {
            showcaseView.listener = listener;
            return this;
        }

        /**
         * A pill-shaped hole, for the wide search button.
         */
        public ShowcaseViewBuilder setSearchButtonStyle() {
            showcaseView.shape = SHAPE_ROUNDED;
            return this;
        }

        /**
         * A round hole, for the round menu button.
         */
        public ShowcaseViewBuilder setMenuButtonStyle() {
            showcaseView.shape = SHAPE_CIRCLE;
            return this;
        }

        public ShowcaseView build() {
            return showcaseView;
        }
    }
}
