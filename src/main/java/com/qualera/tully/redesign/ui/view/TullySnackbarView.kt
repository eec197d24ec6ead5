/*
 * Provides the content of the saved-event snackbar: a text view inflated from a layout, with an
 * optional background swap. It also acts as the snackbar's animation callback, scaling the text in
 * from nothing when the bar appears.
 */
package com.qualera.tully.redesign.ui.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.ContentViewCallback
import com.qualera.tully.R

class TullySnackbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr),
    ContentViewCallback {

    private val textView: TextView

    init {
        inflate(context, R.layout.view_snackbar_tully, this)
        // The overshoot animation scales the text past full size, so the text view may draw into
        // this view's padding instead of being cut off there.
        clipToPadding = false
        // The inflated layout must contain this id, or this lookup fails during construction.
        textView = findViewById(R.id.vmc_confirm)
    }

    fun setData(msg: String, updateBg: Boolean = false) {
        textView.text = msg
        // When the flag is false, the text keeps whatever background the layout gave it.
        if (updateBg)
            textView.background = context.resources.getDrawable(R.drawable.round_bg_yellow_text)

    }

    /**
     * The delay and duration passed in are ignored. Both axes scale from 0 to 1 together over a
     * fixed 200 ms, and the overshoot makes the text grow slightly past full size before it
     * settles.
     */
    override fun animateContentIn(delay: Int, duration: Int) {
        val scaleX = ObjectAnimator.ofFloat(textView, View.SCALE_X, 0f, 1f)
        val scaleY = ObjectAnimator.ofFloat(textView, View.SCALE_Y, 0f, 1f)
        val scaleUp = AnimatorSet()
        scaleUp.interpolator = OvershootInterpolator()
        scaleUp.duration = 200
        scaleUp.playTogether(scaleX, scaleY)
        scaleUp.start()
    }

    override fun animateContentOut(delay: Int, duration: Int) {

    }
}
