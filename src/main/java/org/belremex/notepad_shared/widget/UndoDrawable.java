/*
 * Draws a countdown. setProgress clamps a value to 0..max and asks for a redraw, and draw sweeps
 * an arc clockwise from the top in proportion to progress/max, with the number centred inside.
 * Size, stroke width and text size scale with screen density.
 */
package org.belremex.notepad_shared.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The undo button's image: the seconds left, in the theme's text colour, inside a ring that shrinks
 * as they run out.
 */
public class UndoDrawable extends Drawable {
    private static final int RING_COLOR = 0xFFFF9800;

    private final int max;
    private final int size;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public UndoDrawable(Context context, int max) {
        this.max = max;
        // Starts full, so the ring is complete until the first setProgress.
        this.progress = max;
        float density = context.getResources().getDisplayMetrics().density;
        // 32 dp, for example 96 px at density 3.
        size = (int) (32 * density);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(RING_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
        TypedArray theme = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Falls back to the ring colour when the theme does not define textColorPrimary.
        textPaint.setColor(theme.getColor(0, RING_COLOR));
        theme.recycle();
    }

    public void setProgress(int progress) {
        // For example, with max 5, setProgress(7) shows 5 and setProgress(-1) shows 0;
        // invalidateSelf asks the host to redraw.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Inset by the full stroke width, so the stroke's half that falls outside the path still
        // stays within the bounds.
        float inset = ringPaint.getStrokeWidth();
        float side = Math.min(bounds.width(), bounds.height()) - 2 * inset;
        RectF ring = new RectF(bounds.exactCenterX() - side / 2, bounds.exactCenterY() - side / 2,
                bounds.exactCenterX() + side / 2, bounds.exactCenterY() + side / 2);
        // -90 degrees is the top; for example, progress 3 of max 4 sweeps 270 degrees clockwise.
        canvas.drawArc(ring, -90, 360f * progress / max, false, ringPaint);
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically on the middle of the bounds.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(Integer.toString(progress), bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        ringPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the ring leaves the background visible around it and
        // inside it.
        return PixelFormat.TRANSLUCENT;
    }
}
