/*
 * Shifts the volume bar so the given point sits 20% in from its start edge and 90% down its
 * height. Nothing changes unless its layout params support margins.
 */
package com.qualera.tully.approach.view.custom

import android.view.ViewGroup

fun VolumeSeekBarView.nestTopWithinViewPoint(viewX: Int, viewY: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    params?.let {
        params.marginStart = viewX - (this.width * 0.2f).toInt()
        params.topMargin = viewY - (this.height * 0.9f).toInt()
        layoutParams = params
    }
}
