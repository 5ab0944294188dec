package ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.core.graphics.ColorUtils;

/**
 * Draws marker images: vehicle markers (a route label in a ring of the route's colour with a
 * pointer to the heading), start and end labels, and stop icons with a heading, a label or a
 * number. The static settings are the marker preferences; they apply to every marker drawn after
 * they are set. Sizes are in dp.
 */
public class BitmapUtils {
    // label backgrounds by style: 0 plain, 1 start, 2 end
    private static final int[] STYLE_COLORS = {Color.WHITE, 0xFF43A047, 0xFFE53935};

    public static boolean pointerEnabled = true;
    private static int markerSize = 28;
    private static float ringWidth = 2.5f;
    private static float speedMultiplier = 2f;
    private static int zeroSpeedAngle = 5;
    private static float density = 1f;

    private int scale = 1;
    private int style;

    public BitmapUtils(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public BitmapUtils(Context context, int sizeDp, float ringWidth, float speedMultiplier, int zeroSpeedAngle,
                       boolean pointer) {
        this(context);
        setMarkerSize(sizeDp);
        applyRingWidth(ringWidth, 1);
        setSpeedMultiplier(speedMultiplier);
        setZeroSpeedAngle(zeroSpeedAngle);
        pointerEnabled = pointer;
    }

    public static void setMarkerSize(int sizeDp) {
        markerSize = sizeDp;
    }

    /**
     * The pointer grows by speed times this, in tenths of a dp per km/h.
     */
    public static void setSpeedMultiplier(float multiplier) {
        speedMultiplier = multiplier;
    }

    /**
     * Half the opening of a standing vehicle's pointer, in degrees; a moving one's is 25.
     */
    public static void setZeroSpeedAngle(int angle) {
        zeroSpeedAngle = angle;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Pixels of a label made by makeIcon.
     */
    public int getIconSize() {
        return Math.round(markerSize * density * scale);
    }

    public void applyRingWidth(float widthDp, int scale) {
        ringWidth = widthDp * scale;
    }

    /**
     * A round label, wider for a long text, in the colours of the style.
     */
    public Bitmap makeIcon(String text) {
        int size = getIconSize();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size * 0.45f);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        int width = Math.max(size, Math.round(paint.measureText(text) + size / 2f));
        Bitmap bitmap = Bitmap.createBitmap(width, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(STYLE_COLORS[style]);
        canvas.drawRoundRect(new RectF(0, 0, width, size), size / 2f, size / 2f, paint);
        paint.setColor(style == 0 ? Color.BLACK : Color.WHITE);
        canvas.drawText(text, width / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    /**
     * The icon on a disc of the colour, with a pointer towards the bearing (degrees clockwise from
     * the top) that grows with the speed (km/h). A stale vehicle is drawn half transparent, a
     * highlighted one with a white halo. The icon's centre is the bitmap's centre.
     */
    public static Bitmap renderMarker(Bitmap icon, int color, int bearing, int speed, boolean stale,
                                      boolean highlighted) {
        float ring = ringWidth * density;
        float radius = Math.max(icon.getWidth(), icon.getHeight()) / 2f + ring;
        float length = pointerEnabled ? Math.min(radius, ring + speed * speedMultiplier * density / 10f) : 0;
        int size = (int) Math.ceil(2 * (radius + Math.max(length, ring)));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float c = size / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (highlighted) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(c, c, radius + ring, paint);
        }
        paint.setColor(color);
        if (pointerEnabled) {
            double half = speed > 0 ? 25 : zeroSpeedAngle;
            Path path = new Path();
            path.moveTo(c + pointX(bearing, radius + length), c + pointY(bearing, radius + length));
            path.lineTo(c + pointX(bearing + half, radius), c + pointY(bearing + half, radius));
            path.lineTo(c + pointX(bearing - half, radius), c + pointY(bearing - half, radius));
            path.close();
            canvas.drawPath(path, paint);
        }
        canvas.drawCircle(c, c, radius, paint);
        canvas.drawBitmap(icon, c - icon.getWidth() / 2f, c - icon.getHeight() / 2f, null);
        if (stale) {
            Bitmap faded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint alpha = new Paint();
            alpha.setAlpha(128);
            new Canvas(faded).drawBitmap(bitmap, 0, 0, alpha);
            return faded;
        }
        return bitmap;
    }

    /**
     * The stop icon with a short label (e.g. the stop code) in a colour readable on the icon's
     * colour.
     */
    public static Bitmap createStopBitmap(Bitmap src, int color, String label) {
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        drawCentred(new Canvas(bitmap), label, bitmap.getWidth(), bitmap.getHeight(), color);
        return bitmap;
    }

    /**
     * The stop icon with an arrow of the colour on its edge, towards the angle (degrees clockwise
     * from north).
     */
    public static Bitmap drawHeading(Bitmap src, int color, int angle) {
        float arrow = src.getWidth() / 3f;
        int size = Math.round(src.getWidth() + 2 * arrow);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float c = size / 2f;
        float radius = src.getWidth() / 2f;
        Path path = new Path();
        path.moveTo(c + pointX(angle, radius + arrow), c + pointY(angle, radius + arrow));
        path.lineTo(c + pointX(angle + 35, radius), c + pointY(angle + 35, radius));
        path.lineTo(c + pointX(angle - 35, radius), c + pointY(angle - 35, radius));
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawPath(path, paint);
        canvas.drawBitmap(src, c - radius, c - src.getHeight() / 2f, null);
        return bitmap;
    }

    /**
     * The icon with the number, in a colour readable on the icon's colour.
     */
    public static Bitmap createNumberedBitmap(Bitmap src, int color, int number) {
        return createStopBitmap(src, color, String.valueOf(number));
    }

    private static void drawCentred(Canvas canvas, String text, int width, int height, int background) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(height * 0.55f);
        // a long text is narrowed to fit the icon
        float textWidth = paint.measureText(text);
        if (textWidth > width * 0.9f) {
            paint.setTextScaleX(width * 0.9f / textWidth);
        }
        canvas.drawText(text, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }

    private static float pointX(double degrees, float distance) {
        return (float) (Math.sin(Math.toRadians(degrees)) * distance);
    }

    private static float pointY(double degrees, float distance) {
        return (float) (-Math.cos(Math.toRadians(degrees)) * distance);
    }
}
