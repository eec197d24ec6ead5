package com.qualera.tully.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.qualera.tully.Utils.Percent;

/**
 * A horizontal level bar: the part of its width that the current value's percent gives is filled.
 */
public class SoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float currentPercent;

    public SoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    public void setCurrentValue(Percent value) {
        // value must not be null. The percent is kept as given, not clamped.
        currentPercent = value.getPercent();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A percent of 40 on a 500px view fills 200px.
        canvas.drawRect(0, 0, getWidth() * currentPercent / 100f, getHeight(), paint);
    }
}
