/*
 * Builds CatRangeBar and TonalityView directly on the application context. It drives the range bar
 * with hand-made touch events, recording each listener report as "min-max/dragging", and checks
 * the tonality view's fallback to its empty label.
 */
package com.qualera.tully.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.qualera.tully.R;
import com.qualera.tully.Utils.CatRangeBar;
import com.qualera.tully.approach.view.custom.TonalityView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/** The rules of the loop range bar and the key/BPM view. */
@RunWith(RobolectricTestRunner.class)
public class WaveViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rangeBarReportsOnSetApplyAndDragOfTheNearerThumb() {
        CatRangeBar range = new CatRangeBar(context);
        // A 200 px track between two thumb widths, so on the 0 to 100 scale each pixel is half a
        // unit: thumb+20 maps to 10 and thumb+50 to 25.
        range.layout(0, 0, 200 + 2 * thumb(), 40);
        List<String> reports = new ArrayList<>();
        // Each report also records whether a drag was under way at that moment.
        range.setOnRangeSeekbarChangeListener((min, max) -> reports.add(min + "-" + max + "/" + range.mIsDragging));

        // -5 is below the scale and appears only as 0; the 80 shows up only in the report after
        // apply.
        range.setMinStartValue(-5f);
        range.setMaxStartValue(80f);
        range.apply();
        touch(range, MotionEvent.ACTION_DOWN, thumb() + 20);  // nearer the minimum thumb
        touch(range, MotionEvent.ACTION_UP, thumb() + 50);

        // Only the touch reports carry dragging true, and mIsDragging is false again after the
        // lift.
        assertEquals(List.of("0.0-100.0/false", "0.0-80.0/false", "10.0-80.0/true", "25.0-80.0/true"), reports);
        assertEquals(25f, range.getSelectedMinValue().floatValue(), 0f);
        assertTrue(!range.mIsDragging);
    }

    @Test
    public void tonalityFallsBackToTheEmptyLabelWhenKeyOrBpmIsMissing() {
        TonalityView tonality = new TonalityView(context);
        // Both values are shown first, so the next call must hide the BPM it had shown.
        tonality.updateTonality(new Pair<>("Am", "120"));
        tonality.updateTonality(new Pair<>("Am", null));
        assertEquals(View.GONE, tonality.findViewById(R.id.txt_beat).getVisibility());
        assertEquals(View.VISIBLE, tonality.findViewById(R.id.txt_empty_data).getVisibility());
    }

    private int thumb() {
        // 8 dp in pixels at the display density.
        return (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
