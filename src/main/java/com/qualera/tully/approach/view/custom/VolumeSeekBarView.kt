/*
 * Shows a volume slider that fades in and then fades itself out after a period with no touch.
 * show() makes the view visible and arms a delayed HideRunnable. Touching the seek bar cancels
 * that timer, and releasing it re-arms the timer, so the bar stays up while the user drags. User
 * moves are reported to the onSeekChange listener as a fraction of volumeMax, and setVolume maps a
 * fraction back to progress.
 */
package com.qualera.tully.approach.view.custom

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.SeekBar
import com.qualera.tully.R

class VolumeSeekBarView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(ctx, attrs, defStyleAttr, defStyleRes) {

    /**
     * The value is read from resources lazily, on first use.
     */
    private val fadeInDuration by lazy { resources.getInteger(R.integer.fade_in_anim_duration_default).toLong() }

    private val fadeOutDuration by lazy { resources.getInteger(R.integer.fade_out_anim_duration_default).toLong() }

    /**
     * This one maximum is used for both conversions: from progress to a fraction and from a
     * fraction to progress.
     */
    private val volumeMax by lazy { resources.getInteger(R.integer.volume_seek_max_value).toLong() }

    private val seekBar: SeekBar

    /**
     * hideHandler and hideRunnable are set and cleared together. They are non-null only while a
     * hide is pending.
     */
    private var hideHandler: Handler? = null
    private var hideRunnable: Runnable? = null
    /**
     * The default does nothing, so user changes made before onSeekChange is called are dropped.
     */
    private var onProgressListener: (Float) -> Unit = {}


    init {
        FrameLayout.inflate(ctx, R.layout.view_volume_seek, this)
        seekBar = findViewById(R.id.seek_volume)
        initListeners()
    }

    fun show() {
        show(true)
        startHideTimer()
    }

    fun onSeekChange(listener: (Float) -> Unit) {
        onProgressListener = listener
    }

    private fun initListeners() {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are reported, so progress set through setVolume is not echoed
                // back to the listener. If volumeMax were 100, progress 40 would report 0.4f.
                if (fromUser) {
                    onProgressListener(progress / volumeMax.toFloat())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                stopHideTimer()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                startHideTimer()
            }
        })
    }

    private fun startHideTimer() {
        // Cancelling first leaves only one pending hide, so repeated show() calls restart the
        // delay rather than stacking hides.
        stopHideTimer()
        val hideRunnable = HideRunnable()
        // A Handler built with no arguments binds to the calling thread's Looper, so this must run
        // on a thread that has one.
        hideHandler = Handler()
        hideHandler?.postDelayed(hideRunnable, HIDE_TIMER)
        this.hideRunnable = hideRunnable
    }

    private fun stopHideTimer() {
        hideRunnable?.let { hideHandler?.removeCallbacks(it) }
        hideHandler = null
        hideRunnable = null
    }

    private fun show(isShow: Boolean) {
        if (isShow) {
            this.visibility = View.VISIBLE
            fadeIn()
        } else {
            // The view does not go invisible here. It stays visible until the fade-out's end
            // callback sets it to INVISIBLE.
            fadeOut()
        }
    }

    private fun fadeIn() {
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = fadeInDuration
        this.startAnimation(animation)
    }

    private fun fadeOut() {
        val animation = AlphaAnimation(1.0f, 0.0f)
        animation.duration = fadeOutDuration
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // Do nothing
            }

            override fun onAnimationRepeat(animation: Animation?) {
                // Do nothing
            }

            override fun onAnimationEnd(animation: Animation?) {
                // An AlphaAnimation without fillAfter snaps back to full alpha when it ends.
                // Setting the view to INVISIBLE keeps it hidden while it keeps its space in the
                // layout.
                setVisibility(View.INVISIBLE)
            }
        })
        this.startAnimation(animation)
    }

    private inner class HideRunnable : Runnable {
        override fun run() {
            show(false)
        }
    }

    fun setVolume(volume: Float) {
        // The fraction is scaled and truncated toward zero. For example, 0.505 with a volumeMax of
        // 100 gives progress 50.
        seekBar.progress = (volume * volumeMax).toInt()
    }

    companion object {
        /**
         * The inactivity delay before fading out is 2000 ms.
         */
        private const val HIDE_TIMER = 2000L
    }

}
