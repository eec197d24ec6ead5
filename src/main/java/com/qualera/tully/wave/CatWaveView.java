/*
 * Renders a byte array as a bar waveform that doubles as a seek bar. The setters only store values
 * and invalidate; onDraw splits the bytes into as many bars as fit the width and colours each bar
 * by comparing its x position, as a percentage, with progress. Touches and setProgress both go
 * through changeProgress, which clamps, redraws and notifies the one registered listener.
 */
package com.qualera.tully.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a waveform from its bytes (one peak amplitude, 0 to 127, a point) as bars, the part before the progress
 * (a percentage of the track) in the played colour and, while looping, the loop range shaded. Touching or dragging
 * moves the progress and reports it with fromUser true; progress set in code is reported with fromUser false.
 */
public class CatWaveView extends View {

    /**
     * progress is already clamped to 0..100 when it is delivered.
     */
    public interface OnProgressChanged {
        void onProgressChanged(float progress, boolean fromUser);
    }

    private byte[] rawData = new byte[0];
    private float progress;
    private boolean loop;
    /**
     * Loop bounds are percentages of the width and are stored as given, without clamping.
     */
    private float loopStart = 0f, loopEnd = 100f;
    private OnProgressChanged onProgressChanged;
    private final float barWidth;
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unplayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint loopPaint = new Paint();

    public CatWaveView(Context context) {
        this(context, null);
    }

    public CatWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Bars are two dp wide, and each bar gets 1.5 bar widths of space, which leaves a gap of
        // half a bar.
        barWidth = 2 * getResources().getDisplayMetrics().density;
        playedPaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        unplayedPaint.setColor(Color.rgb(0x9E, 0x9E, 0x9E));
        loopPaint.setColor(Color.argb(0x40, 0xFF, 0xFF, 0xFF));
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData == null ? new byte[0] : rawData;
        invalidate();
    }

    public byte[] getRawData() {
        return rawData;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        changeProgress(progress, false);
    }

    public void setOnProgressChanged(OnProgressChanged onProgressChanged) {
        this.onProgressChanged = onProgressChanged;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        invalidate();
    }

    public void setLoopProgress(float start, float end) {
        loopStart = start;
        loopEnd = end;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag; ACTION_DOWN then falls
                // through to the progress update below.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Width is floored at 1 so there is no division by zero before layout; a touch at
                // x=150 on a 300 px view gives 50.
                changeProgress(event.getX() / Math.max(1, getWidth()) * 100f, true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float middle = getHeight() / 2f;
        if (loop) canvas.drawRect(width * loopStart / 100f, 0, width * loopEnd / 100f, getHeight(), loopPaint);
        if (rawData.length == 0 || width == 0) return;
        // At density 2 a bar is 4 px wide, so a 600 px view gets 600 / 6 = 100 bars.
        int bars = Math.max(1, (int) (width / (barWidth * 1.5f)));
        for (int bar = 0; bar < bars; bar++) {
            // Each bar shows the highest point of its share of the data.
            int from = (int) ((long) bar * rawData.length / bars);
            // to is at least from + 1, so every bar reads one sample even when there are fewer
            // bytes than bars.
            int to = Math.max(from + 1, (int) ((long) (bar + 1) * rawData.length / bars));
            int peak = 0;
            // Negative bytes count by their magnitude.
            for (int i = from; i < to && i < rawData.length; i++) peak = Math.max(peak, Math.abs(rawData[i]));
            // Half-height is at least 1 px, so a silent section still shows a line; a peak of 127
            // reaches the full half-height.
            float half = Math.max(1f, middle * peak / 127f);
            float x = bar * width / (float) bars;
            // Bar positions step by 100 / bars percent; with 100 bars and progress 50, bars 0 to
            // 49 use the played paint.
            Paint paint = x * 100f / width < progress ? playedPaint : unplayedPaint;
            canvas.drawRect(x, middle - half, x + barWidth, middle + half, paint);
        }
    }

    private void changeProgress(float progress, boolean fromUser) {
        // A drag past the right edge gives, for example, 110, which is stored and reported as 100;
        // a drag left of the view gives 0.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
        if (onProgressChanged != null) onProgressChanged.onProgressChanged(this.progress, fromUser);
    }
}
