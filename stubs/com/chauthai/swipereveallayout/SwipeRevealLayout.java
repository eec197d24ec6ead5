/* Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (library not served by Maven Central): a row whose
 * last child (the main view) slides left to reveal the first child (the actions behind it) on a left swipe or
 * open(), and slides back on a right swipe or close(). Only the members the app calls. */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    interface OpenListener {
        void onOpened(SwipeRevealLayout layout, boolean opened);
    }

    private boolean opened;
    private float downX;
    private OpenListener listener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * The animation flag is ignored here and the main view jumps at once; the library slides it
     * when animation is true.
     */
    public void open(boolean animation) {
        setOpened(true);
    }

    public void close(boolean animation) {
        setOpened(false);
    }

    void setListener(OpenListener listener) {
        this.listener = listener;
    }

    void setOpened(boolean open) {
        if (getChildCount() > 1) {
            View main = getChildAt(getChildCount() - 1);
            main.setTranslationX(open ? -getChildAt(0).getWidth() : 0);
        }
        boolean changed = opened != open;
        opened = open;
        if (changed && listener != null) listener.onOpened(this, open);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getX();
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) setOpened(dx < 0);
        }
        return true;
    }
}
