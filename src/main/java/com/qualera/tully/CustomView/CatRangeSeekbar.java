/*
 * Draws a horizontal track with two round thumbs and turns touches into a selected range. Touch x
 * positions become values through valueAt, and values become x positions through xOf. Both work
 * over a track inset by the thumb radius at each end. Every change of the selection goes through
 * apply or moveThumb. Each one clamps the new value against the bounds and the other thumb, then
 * redraws and calls notifyListener. Bounds and start values set through the setters reach the
 * selection only when apply() runs after them.
 */
package com.qualera.tully.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * A bar with two thumbs selecting a range between a minimum and a maximum (0 to 100 unless set). The listener is told
 * the selection when it is set, when apply() takes the start values, and while a thumb is dragged; mIsDragging is
 * true only during a drag.
 */
public class CatRangeSeekbar extends View {
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP and ACTION_CANCEL; other touch actions leave it
     * as it is.
     */
    public boolean mIsDragging;
    private float minValue = 0f, maxValue = 100f, minStartValue = 0f, maxStartValue = 100f;
    private float selectedMin = 0f, selectedMax = 100f;
    /**
     * Which thumb the current gesture moves. It is decided once on ACTION_DOWN and used by every
     * moveThumb call until the next down.
     */
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener listener;
    private final float thumbRadius;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CatRangeSeekbar(Context context) {
        this(context, null);
    }

    public CatRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 8 dp in pixels. It sets the thumb size, the inset at both track ends, the stroke
        // of both bars (half of it) and the preferred height (three times it). For example, at
        // density 2 the radius is 16 px, the bars are 8 px thick and the height is 48 px.
        thumbRadius = 8 * getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.GRAY);
        barPaint.setStrokeWidth(thumbRadius / 2);
        rangePaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        rangePaint.setStrokeWidth(thumbRadius / 2);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        // Calls the new listener at once with the current selection, so it starts in sync without
        // waiting for a drag.
        notifyListener();
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    /**
     * Only stored. Drawing and touch mapping use it at once, but the selection is brought within
     * it only by apply() or the next drag.
     */
    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
    }

    public void setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
    }

    /** Selects the start values, kept within the minimum and maximum. */
    public void apply() {
        selectedMin = clamp(minStartValue, minValue, maxValue);
        selectedMax = clamp(maxStartValue, selectedMin, maxValue);
        invalidate();
        notifyListener();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer the touch is the one dragged.
                draggingMin = Math.abs(value - selectedMin) <= Math.abs(value - selectedMax) && value <= selectedMax;
                mIsDragging = true;
                // Stops a scrolling parent from taking over the gesture while a thumb is dragged.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch point at once, so a plain tap also moves it.
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(value);
                mIsDragging = false;
                // Lets click listeners and accessibility services see the release as a click.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, barPaint);
        float start = xOf(selectedMin), end = xOf(selectedMax);
        canvas.drawLine(start, y, end, y, rangePaint);
        canvas.drawCircle(start, y, thumbRadius, rangePaint);
        canvas.drawCircle(end, y, thumbRadius, rangePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a height of three thumb radii, or whatever the parent's spec allows; the width
        // takes the default from its spec.
        int height = resolveSize((int) (thumbRadius * 3), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    private void moveThumb(float value) {
        if (draggingMin) selectedMin = clamp(value, minValue, selectedMax);
        else selectedMax = clamp(value, selectedMin, maxValue);
        invalidate();
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) listener.valueChanged(selectedMin, selectedMax);
    }

    private float valueAt(float x) {
        // Kept at 1 or more, so a view not yet laid out (width 0), or one narrower than two radii,
        // neither divides by zero nor flips the sign. For example, width 216 px and radius 8 give
        // a track of 200, so x 108 maps to minValue plus half the range, which is 50 with the
        // defaults.
        float track = Math.max(1f, getWidth() - 2 * thumbRadius);
        // Touches in the insets or beyond the view map outside the bounds; moveThumb's clamp
        // brings them back.
        return minValue + (x - thumbRadius) / track * (maxValue - minValue);
    }

    private float xOf(float value) {
        float range = maxValue - minValue;
        // With equal bounds every value is drawn at the left end of the track instead of dividing
        // by zero.
        return thumbRadius + (range == 0 ? 0 : (value - minValue) / range) * (getWidth() - 2 * thumbRadius);
    }

    private static float clamp(float value, float low, float high) {
        // When low exceeds high, the result is always low.
        return Math.max(low, Math.min(high, value));
    }
}
