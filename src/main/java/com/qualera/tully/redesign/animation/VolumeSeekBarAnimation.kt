/*
 * Widens a volume seek bar from zero to a given width in place of the volume button, then
 * collapses it after a delay and brings the button back. Showing ends by posting a
 * HideVolumeSeekBarRunnable through a Handler, and that runnable starts the collapse animation.
 * The collapse ends by hiding the bar, dropping the timer and restoring the font button's margin.
 * volumeWidthAnimator always refers to whichever of the two animators is running, so
 * cancelStartedAnimator can stop either one and any pending hide.
 */
package com.qualera.tully.redesign.animation

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Handler
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.qualera.tully.App
import com.qualera.tully.R
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.listeners.SimpleAnimatorListener

class VolumeSeekBarAnimation {

    /**
     * Cleared to null when an animation ends, so cancelStartedAnimator only acts on a live
     * animator.
     */
    internal var volumeWidthAnimator: ValueAnimator? = null

    /**
     * Kept together with the handler below so that stopHideVolumeTimer can remove this exact
     * pending callback.
     */
    private var hideVolumeSeekBarRunnable: Runnable? = null

    private var hideVolumeSeekBarHandler: Handler? = null

    fun startShowingVolumeSeekAnimation(volumeBtn: View, animatedSeekBar: View, volumeSeekBarMaxWidth: Int, fontBtn: View? = null) {
        volumeBtn.hide()
        animatedSeekBar.show()
        // The font button loses its end margin while the bar is open; the collapse restores
        // player_top_flow_button_margin.
        fontBtn.updateFontBtnMargin(0)

        // Over 300 ms the width steps from 0 up to the maximum, for example 0 to 400 px.
        // Reassigning layoutParams on each frame forces a new layout pass.
        volumeWidthAnimator = ValueAnimator.ofInt(0, volumeSeekBarMaxWidth).apply {
            addUpdateListener {
                val params = animatedSeekBar.layoutParams
                params.width = it.animatedValue as Int
                animatedSeekBar.layoutParams = params
            }
            addListener(object : SimpleAnimatorListener() {
                override fun onAnimationEnd(animator: Animator) {
                    super.onAnimationEnd(animator)
                    volumeWidthAnimator = null
                    // An open bar collapses by itself 2000 ms after it finishes opening.
                    startHideVolumeTimer(volumeBtn, animatedSeekBar, fontBtn)
                }
            })
            duration = VOLUME_ANIMATION_DURATION
            start()
        }
    }

    /**
     * A null button does nothing. The button's parent must be a ConstraintLayout, otherwise the
     * cast throws ClassCastException.
     */
    internal fun View?.updateFontBtnMargin(margin: Int) {
        this?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = margin
            it.layoutParams = params
        }
    }

    private fun startHidingVolumeSeekAnimation(volumeBtn: View, animatedSeekBar: View, fontBtn: View? = null) {
        // The collapse starts from the bar's current width, so it also shrinks a bar that is only
        // partly open.
        volumeWidthAnimator = ValueAnimator.ofInt(animatedSeekBar.width, 0).apply {
            addUpdateListener {
                val params = animatedSeekBar.layoutParams
                params.width = it.animatedValue as Int
                animatedSeekBar.layoutParams = params
            }
            addListener(object : SimpleAnimatorListener() {
                override fun onAnimationEnd(animator: Animator) {
                    super.onAnimationEnd(animator)
                    animatedSeekBar.hide()
                    volumeWidthAnimator = null
                    stopHideVolumeTimer()
                    volumeBtn.show()
                    // getDimension returns a float pixel value, which toInt truncates.
                    fontBtn.updateFontBtnMargin(App.getInstance().resources.getDimension(R.dimen.player_top_flow_button_margin).toInt())
                }
            })
            duration = VOLUME_ANIMATION_DURATION
            start()
        }
    }

    fun startHideVolumeTimer(volumeBtn: View, animatedSeekBar: View, fontBtn: View? = null) {
        val runnable = HideVolumeSeekBarRunnable(volumeBtn, animatedSeekBar, fontBtn)
        hideVolumeSeekBarRunnable = runnable
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        hideVolumeSeekBarHandler = Handler()
        hideVolumeSeekBarHandler?.postDelayed(runnable, VOLUME_HIDING_TIMEOUT)
    }

    fun stopHideVolumeTimer() {
        // The callback is removed only when both the runnable and the handler are set.
        hideVolumeSeekBarRunnable?.let {
            hideVolumeSeekBarHandler?.let { handler ->
                handler.removeCallbacks(it)
                hideVolumeSeekBarRunnable = null
                hideVolumeSeekBarHandler = null
            }
        }
    }

    /**
     * Stops the pending hide after the cancel, whose onAnimationEnd starts a new hide timer, so a
     * cancelled animation cannot be followed by a delayed collapse.
     */
    fun cancelStartedAnimator() {
        volumeWidthAnimator?.cancel()
        volumeWidthAnimator = null
        stopHideVolumeTimer()
    }

    // Collapses the volume seek bar once the hiding timeout has passed
    private inner class HideVolumeSeekBarRunnable(private val volumeBtn: View, private val animatedSeekBar: View, private val fontBtn: View?) : Runnable {
        override fun run() {
            startHidingVolumeSeekAnimation(volumeBtn, animatedSeekBar, fontBtn)
        }
    }

    companion object {
        private const val VOLUME_ANIMATION_DURATION = 300L
        private const val VOLUME_HIDING_TIMEOUT = 2000L
    }
}
