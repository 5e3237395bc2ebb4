/*
 * Draws a round gauge: a circle, filled from its bottom by two overlaid translucent sine waves
 * whose level follows a value, with the value and its unit as text in the middle, or a free text
 * instead. A timer started at construction shifts the wave phase and requests a redraw every 200
 * ms, after a first 500 ms, until the view leaves its window. setFloatValue and setStringValue
 * switch between number and text mode. Full scale is 40 for kPa and 300 otherwise, chosen when the
 * window gains focus. The view measures itself as a square of the smaller given side.
 */
package com.priveren.bp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.priveren.bp.AppContext;
import com.priveren.bp.utils.Common;

import java.util.Timer;
import java.util.TimerTask;

public class WaterBallView extends View {
    private String TAG = WaterBallView.class.getSimpleName();
    Context mContext;
    private Paint paint, textPaint, waterPaint;
    private int len;

    private float radius;
    /**
     * One wave height per pixel column, recomputed each frame and sized to len in onMeasure.
     */
    private float[] firstWaterLine, secondWaterLine;
    /**
     * Fill height in pixels above the bottom of the clip circle, set each frame.
     */
    int up = 0;
    /**
     * Wave phase in radians. The timer steps it by 1 from 0 up to 19, then back to 0.
     */
    private float move;
    private Timer timer;
    /**
     * Radius of the clip circle, 10 px inside the outer radius.
     */
    private int clipRadius;
    private RectF oval;

    private float startValue = 0f;
    /**
     * Full-scale value. It stays 300 until a window focus gain sets it from the unit.
     */
    private float totalValue = 300f;
    private float currentValue = 0f;
    private String currentStrValue = "0";
    /**
     * True after setStringValue and false after setFloatValue. It selects text mode when drawing.
     */
    private boolean showStrValue = false;

    public WaterBallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.textPaint = new Paint();
        this.textPaint.setARGB(255, 255, 255, 255);
        this.textPaint.setAntiAlias(true);
        this.waterPaint = new Paint();
        this.waterPaint.setARGB(0x77, 0, 200, 0);
        this.waterPaint.setAntiAlias(true);
        mContext = context;
        // The animation timer starts here, before the view is attached.
        moveWaterLine();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The unit setting is read again each time focus returns, so the scale matches the unit in
        // force then.
        if (hasFocus) {

            if (AppContext.UNIT_KPA.equalsIgnoreCase(Common.getUnitType(mContext))) {

                totalValue = 40f;
            } else {

                totalValue = 300f;
            }

        }
    }

    /**
     * Negative values are ignored, and larger ones are capped at full scale: 350 on a 300 scale
     * shows as 300. It uses postInvalidate, so any thread may call it.
     */
    public void setFloatValue(float value) {
        if (value < 0) {
            return;
        }

        currentValue = value > totalValue ? totalValue : value;
        showStrValue = false;
        postInvalidate();
    }

    /**
     * Switches to text mode. The string is drawn as given, and "error" in any case turns the water
     * red.
     */
    public void setStringValue(String strValue) {
        currentStrValue = strValue;
        showStrValue = true;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used whatever their mode, and the smaller one is kept so the gauge is
        // square. For example, 400 by 300 gives len 300, radius 150 and clipRadius 140.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        len = Math.min(width, height);
        this.oval = new RectF(0f, 0f, len, len);
        this.radius = len / 2;
        this.clipRadius = len / 2 - 10;

        this.firstWaterLine = new float[len];
        this.secondWaterLine = new float[len];
        setMeasuredDimension(len, len);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    /**
     * The task runs on the Timer's own background thread, which is why it calls postInvalidate
     * rather than invalidate.
     */
    public void moveWaterLine() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                move = move + 1f;
                if (move == 20f) {
                    move = 0f;
                }
                postInvalidate();
            }
        }, 500, 200);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is gone with its screen, so the wave stops.
        timer.cancel();
    }

    private void drawContent(Canvas canvas) {
        drawWaterView(canvas);

        this.textPaint.setTextAlign(Paint.Align.CENTER);

        // Text size shrinks with string length: under 4 characters uses clipRadius/2, 4 to 8 uses
        // clipRadius/3, and over 8 uses clipRadius/4. Numbers always use clipRadius/2.
        this.textPaint.setTextSize(clipRadius /2);
        if (showStrValue && !TextUtils.isEmpty(currentStrValue)) {

            int len = currentStrValue.length();

            if (len >= 4 && len<=8) {
                this.textPaint.setTextSize(clipRadius /3);
            } else if (len > 8) {
                this.textPaint.setTextSize(clipRadius /4);
            }
        }

        if (showStrValue) {
            Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
            // Centres the text vertically from the font metrics: half the height minus the
            // descent, plus half the line height from top to bottom.
            float startY = (getHeight() / 2 - fm.descent) + ((fm.bottom - fm.top) / 2);
            canvas.drawText(currentStrValue, radius, startY, this.textPaint);
        } else {

            // In kPa the float shows its decimals, such as 12.5. Otherwise it is truncated, so
            // 120.9 shows as 120.
            if (AppContext.UNIT_KPA.equalsIgnoreCase(Common.getUnitType(mContext))) {
                canvas.drawText(currentValue + "", radius, radius, this.textPaint);
            }else {

                canvas.drawText((int)currentValue + "", radius, radius, this.textPaint);
            }

            // The unit label is drawn smaller, a quarter of clipRadius below the centre.
            this.textPaint.setTextSize(clipRadius / 6);
            canvas.drawText(Common.getUnitType(getContext()), radius, radius + clipRadius / 4, this.textPaint);
        }
    }

    private void drawWaterView(Canvas canvas) {
        // Fill height in pixels, from the current size and scale. For example, 150 of 300 with
        // clipRadius 90 gives up = 90, half of the 180 px diameter.
        up = (int) (currentValue/totalValue * clipRadius * 2);
        // One full sine period spans the width. The first wave swings 10 px and the second 5 px
        // around -up, 5 radians apart, so their crests don't line up.
        float cycleFactorW = (float) (2 * Math.PI / len);
        for (int i = 0; i < len; i++) {
            firstWaterLine[i] = (float) (10 * Math.sin(cycleFactorW * i + move) - up);
        }
        for (int i = 0; i < len; i++) {
            secondWaterLine[i] = (float) (5 * Math.sin(cycleFactorW * i + move + 5f) - up);
        }

        canvas.save();
        Path path = new Path();
        path.reset();
        // The clip ends up as just the circle, because REPLACE discards the clip set by the empty
        // path before it.
        canvas.clipPath(path);
        path.addCircle(len / 2, len / 2, clipRadius, Path.Direction.CCW);
        canvas.clipPath(path, Region.Op.REPLACE);
        // Moves the origin to the bottom of the clip circle, so negative offsets rise from there.
        // An up of 2 * clipRadius reaches the top.
        canvas.translate(0, len / 2 + clipRadius);

        // In text mode the colour only changes for "error"; any other text keeps the colour last
        // set.
        if (showStrValue) {
            if (currentStrValue.equalsIgnoreCase("error")) {
                waterPaint.setARGB(170, 200, 18, 18);
            }
        } else {
            waterPaint.setARGB(0x77, 0, 200, 0);
        }
        // Each column is a vertical line from the wave down to len, and the clip trims it. The
        // second translucent pass deepens the colour where both waves cover a column.
        for (int i = 0; i < len; i++) {
            canvas.drawLine(i, firstWaterLine[i], i, len, waterPaint);
        }

        for (int i = 0; i < len; i++) {
            canvas.drawLine(i, secondWaterLine[i], i, len, waterPaint);
        }
        canvas.restore();
    }

    public interface OnValueColorListener {
        void onValueColorListener(int value, int color);
    }

    private OnValueColorListener onValueColorListener;

    public void setOnValueColorListener(OnValueColorListener listener) {
        this.onValueColorListener = listener;
    }
}
