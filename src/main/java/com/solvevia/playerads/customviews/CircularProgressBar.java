/*
 * Draws a progress ring with its number inside. Each setter stores a value and calls invalidate,
 * and onDraw recomputes stroke, bounds and text size from the current size on every draw.
 */
package com.solvevia.playerads.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc shows progress of mMaxProgress, with the progress number inside.
 */
public class CircularProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private int mMaxProgress = 100, mProgress;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setmMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side; insetting the bounds by a whole stroke leaves
        // half a stroke of margin, since a stroke is centered on its path.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        ringPaint.setStrokeWidth(stroke);
        ringBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // Starts at 12 o'clock and sweeps clockwise: progress 25 of 100 gives 90 degrees. Math.max
        // keeps a maximum of 0 from dividing by zero.
        canvas.drawArc(ringBounds, -90, 360f * mProgress / Math.max(mMaxProgress, 1), false, ringPaint);
        textPaint.setTextSize(getHeight() / 2f);
        // ascent is negative, so this baseline centers the text vertically.
        canvas.drawText(String.valueOf(mProgress), getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
    }
}
