package com.qualera.tully.Utils;

/**
 * A mutable share of a whole, from 0 to 100.
 */
public class Percent {

    private float percent;

    public Percent(int percent) {
        setPercent(percent);
    }

    /** Keeps the value within 0..100. */
    public void setPercent(float percent) {
        this.percent = Math.max(0f, Math.min(100f, percent));
    }

    public float getPercent() {
        return percent;
    }
}
