package com.priveren.bp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Live trace of the cuff pressure: each value is a point a few pixels right of the last one, and
 * once the trace is wider than the view it scrolls to keep the newest points in sight.
 */
public class PathView extends View {
    /**
     * Pixels between two points, and the pressure at the top of the view in mmHg.
     */
    private static final int STEP = 4;
    private static final float MAX_PRESSURE = 300f;

    private final List<Integer> mValues = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mStopped = false;

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
    }

    /**
     * Adds a pressure in mmHg; ignored once the trace is stopped.
     */
    public void startScroll(int pressure) {
        if (!mStopped) {
            mValues.add(pressure);
            invalidate();
        }
    }

    /**
     * Freezes the trace as it is until resetScroll.
     */
    public void stopScroll() {
        mStopped = true;
    }

    public void resetScroll() {
        mValues.clear();
        mStopped = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Points that no longer fit are scrolled out on the left.
        int first = Math.max(0, mValues.size() - width / STEP - 1);
        Path path = new Path();
        for (int i = first; i < mValues.size(); i++) {
            float x = (i - first) * STEP;
            float y = height - Math.min(mValues.get(i), MAX_PRESSURE) / MAX_PRESSURE * height;
            if (i == first) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, mPaint);
    }
}
