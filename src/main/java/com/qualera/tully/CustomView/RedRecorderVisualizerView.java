package com.qualera.tully.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The live waveform of a recording: one red vertical line per amplitude (0..1) added, the newest at the right,
 * older ones scrolling off to the left.
 */
public class RedRecorderVisualizerView extends View {

    private static final float LINE_STEP = 3f;

    private final List<Float> amplitudes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RedRecorderVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2f);
    }

    public void clear() {
        amplitudes.clear();
        invalidate();
    }

    /** A missing amplitude counts as silence. */
    public void addAmplitude(Float amplitude) {
        amplitudes.add(amplitude == null ? 0f : amplitude);
        // Only as many lines as fit 3px apart are kept, oldest dropped first, so 300px keeps 100.
        // Before layout the width is 0 and nothing is trimmed.
        int visible = (int) (getWidth() / LINE_STEP);
        if (visible > 0 && amplitudes.size() > visible) {
            amplitudes.subList(0, amplitudes.size() - visible).clear();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        // Starts far enough left that the newest line lands at the right edge.
        float x = getWidth() - amplitudes.size() * LINE_STEP;
        for (Float amplitude : amplitudes) {
            // At least 1px each way, so silence still shows as a dot.
            float half = Math.max(1f, amplitude * middle);
            canvas.drawLine(x, middle - half, x, middle + half, paint);
            x += LINE_STEP;
        }
    }
}
