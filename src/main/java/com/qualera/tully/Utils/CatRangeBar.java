package com.qualera.tully.Utils;

import android.content.Context;
import android.util.AttributeSet;

import com.qualera.tully.CustomView.CatRangeSeekbar;

/** The loop range bar of the player layouts: a CatRangeSeekbar over 0 to 100 percent of the track. */
public class CatRangeBar extends CatRangeSeekbar {
    public CatRangeBar(Context context) {
        super(context);
    }

    public CatRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
