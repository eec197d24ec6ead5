// Stand-in for crystalrangeseekbar's OnRangeSeekbarChangeListener (com.crystal:crystalrangeseekbar is not served):
// told the selected minimum and maximum of a range seek bar whenever either changes.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
