/*
 * Audio player view that inflates its own layout with a collapsed bar and a full panel, shows the
 * playback position on two seek bars, a waveform and time labels, and passes user actions to an
 * AudioControl. The caller gives it an AudioControl, a track through initFields, the duration in
 * milliseconds through updateMaxProgress, and then a MediaPlayer through startUpdatingProgress. A
 * Handler loop then reads the player position each second and feeds updateProgress in seconds.
 * Showing and hiding animate the view's bottom margin, and isPlayerShowed gates repeated show and
 * hide calls. Switching between the collapsed and full panels runs a view transition.
 */
package com.qualera.tully.redesign.ui.view

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.transition.ChangeBounds
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.qualera.tully.R
import com.qualera.tully.redesign.animation.VolumeSeekBarAnimation
import com.qualera.tully.redesign.common.px
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.setOnClickListenerBlockedLong
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.enums.AssetType
import com.qualera.tully.redesign.listeners.AudioControl
import com.qualera.tully.redesign.listeners.SimpleSeekBarChangeListener
import com.qualera.tully.redesign.model.AudioModel
import com.qualera.tully.wave.CatWaveView

import java.text.SimpleDateFormat
import java.util.Locale


class TullyMediaController : LinearLayout {


    private var audioModel: AudioModel? = null
    private var progressHandler: Handler? = null
    private var progressRunnable: ProgressRunnable? = null

    private var audioControl: AudioControl? = null
    private var mediaControllerVisibilityListener: MediaControllerVisibilityListener? = null
    /**
     * Last known playback position in milliseconds. ProgressRunnable sets it on each poll and
     * rewind sets it at once, so repeated rewind taps build on each other before the next poll.
     */
    private var currentPositionMillis = 0
    /**
     * Track length in whole seconds, set by updateMaxProgress. It is the max of both seek bars and
     * the divisor for wave percentages, and it stays 0 until updateMaxProgress runs, which makes
     * wavePercent return 0.
     */
    private var durationSec = 0
    /**
     * Chooses what a play/pause tap does: true means the next tap resumes, false means it stops.
     */
    private var isPaused = false
    /**
     * True while the controller counts as slid in. startAnimation flips it when the margin
     * animation starts, not when it ends.
     */
    private var isPlayerShowed = false
    private var tullyMediaSmallControllerMargin = 0
    private var tullyMediaFullControllerMargin = 0
    private val volumeSeekBarAnimationManager by lazy { VolumeSeekBarAnimation() }
    /**
     * Each view lookup is lazy, so it resolves on first access; this only works because init
     * inflates the layout before setListeners touches any of them.
     */
    private val iconBigPlayPause by lazy { findViewById<ImageView>(R.id.iconBigPlayPause) }
    private val iconSmallPlayPause by lazy { findViewById<ImageView>(R.id.iconSmallPlayPause) }
    private val imageCast by lazy { findViewById<ImageView>(R.id.imageCast) }
    private val iconSmallClose by lazy { findViewById<ImageView>(R.id.iconSmallClose) }
    private val img_backward by lazy { findViewById<ImageView>(R.id.img_backward) }
    private val img_forward by lazy { findViewById<ImageView>(R.id.img_forward) }
    private val progressAudioWave by lazy { findViewById<CatWaveView>(R.id.progressAudioWave) }
    private val progressSmallAudio by lazy { findViewById<SeekBar>(R.id.progressSmallAudio) }
    private val progressBigAudio by lazy { findViewById<SeekBar>(R.id.progressBigAudio) }
    private val textTrackTimeCurrent by lazy { findViewById<TextView>(R.id.textTrackTimeCurrent) }
    private val containerPlayerCollapsed by lazy { findViewById<LinearLayout>(R.id.containerPlayerCollapsed) }
    private val containerPlayerFull by lazy { findViewById<LinearLayout>(R.id.containerPlayerFull) }
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val imageVolume by lazy { findViewById<ImageView>(R.id.imageVolume) }
    private val seek_volume by lazy { findViewById<SeekBar>(R.id.seek_volume) }
    private val textTrackName by lazy { findViewById<TextView>(R.id.textTrackName) }
    private val textAudioName by lazy { findViewById<TextView>(R.id.textAudioName) }
    private val textAudioDescription by lazy { findViewById<TextView>(R.id.textAudioDescription) }
    private val iconAudio by lazy { findViewById<ImageView>(R.id.iconAudio) }
    private val imageShare by lazy { findViewById<ImageView>(R.id.imageShare) }
    private val pbBigLoader by lazy { findViewById<ProgressBar>(R.id.pbBigLoader) }
    private val pbSmallLoader by lazy { findViewById<ProgressBar>(R.id.pbSmallLoader) }
    private val textTrackDuration by lazy { findViewById<TextView>(R.id.textTrackDuration) }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Reads the hidden margin before anything can start an animation, then inflates the layout
     * into this view, attached as its root, and only then registers listeners.
     */
    private fun init() {
        tullyMediaSmallControllerMargin =
            resources.getDimension(R.dimen.media_controller_small_hidden_margin).toInt()
        tullyMediaFullControllerMargin =
            resources.getDimension(R.dimen.media_controller_full_height).toInt()
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_media_controller, this, true)
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundResource(R.color.darkTwo)
        setListeners()
    }

    fun getAudio(): AudioModel? {
        return audioModel
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setListeners() {
        // Both play/pause icons share one handler, so the big and small panels always toggle the
        // same isPaused state.
        iconBigPlayPause.setOnClickListenerBlockedLong {
            playStopAudio()
        }
        iconSmallPlayPause.setOnClickListenerBlockedLong {
            playStopAudio()
        }
        imageCast.setOnClickListenerBlockedLong {
            audioControl?.castAudio()
        }
        iconSmallClose.setOnClickListenerBlockedLong {
            // Polling stops before the player is closed, so no later tick posts progress into a
            // closed session.
            releaseProgressHandler()
            audioControl?.closePlayer()
        }
        img_backward.setOnClickListener { rewind(false) }
        img_forward.setOnClickListener { rewind(true) }

        progressAudioWave.setOnProgressChanged { progressFloat: Float, fromUser: Boolean ->
            if (fromUser) {
                // The wave reports a percentage of the track: the player seeks to that share of
                // the duration in milliseconds, and the time and the bars show it in seconds.
                val progressSec = (progressFloat / 100 * durationSec).toInt()
                // Float math keeps the fraction, e.g. 1000 * 120 * 25f / 100 gives a seek of 30000
                // ms for a tap at 25 % of a 120 s track.
                audioControl?.updateMediaSeek((PROGRESS_FACTOR * durationSec * progressFloat / 100).toInt())
                textTrackTimeCurrent.showTime(progressSec)
                progressSmallAudio.progress = progressSec
                progressBigAudio.progress = progressSec
            }
        }
        // Seek bar progress is in seconds, so a drag to 45 seeks to 45000 ms and moves the wave to
        // 45 / durationSec as a percentage. The fromUser check keeps updateProgress from echoing a
        // seek back to the player.
        progressSmallAudio.setOnSeekBarChangeListener(object : SimpleSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)
                if (fromUser) {
                    audioControl?.updateMediaSeek(progress * PROGRESS_FACTOR)
                    textTrackTimeCurrent.showTime(progress)
                    progressAudioWave.progress = wavePercent(progress)
                }
            }
        })
        // Same handling as the small bar, so a drag on either panel moves the other views the same
        // way.
        progressBigAudio.setOnSeekBarChangeListener(object : SimpleSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)
                if (fromUser) {
                    audioControl?.updateMediaSeek(progress * PROGRESS_FACTOR)
                    textTrackTimeCurrent.showTime(progress)
                    progressAudioWave.progress = wavePercent(progress)
                }
            }
        })

        // A tap on the collapsed bar shows the full panel and hides the bar; ivBack does the
        // reverse. Both report the controller as shown.
        containerPlayerCollapsed.setOnClickListenerBlockedLong {
            animatePlayer(VISIBLE, GONE)
            mediaControllerVisibilityListener?.mediaControllerVisibility(true)
        }
        ivBack.setOnClickListenerBlockedLong {
            animatePlayer(GONE, VISIBLE)
            mediaControllerVisibilityListener?.mediaControllerVisibility(true)
        }

        imageVolume.setOnClickListener {
            volumeSeekBarAnimationManager.startShowingVolumeSeekAnimation(
                it,
                seek_volume,
                VOLUME_SEEK_WIDTH_DP.px
            )
        }
        // Only touch changes reach the player volume, but the activated state of imageVolume
        // follows every change, including values set in code, and is on exactly at 0.
        seek_volume.setOnSeekBarChangeListener(object : SimpleSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)
                if (fromUser) {
                    audioControl?.changeVolume(progress)
                }
                imageVolume.isActivated = progress == 0
            }

            // Releasing the bar starts the timer that hides the volume bar again, and touching it
            // stops that timer, so the bar never hides during a drag.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                super.onStopTrackingTouch(seekBar)
                volumeSeekBarAnimationManager.startHideVolumeTimer(imageVolume, seek_volume)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                super.onStartTrackingTouch(seekBar)
                volumeSeekBarAnimationManager.stopHideVolumeTimer()
            }
        })
    }

    /**
     * Loads a new track, shows its name in both title views, and formats the date as MM/dd/yy in
     * the default locale, hiding the date line when there is none. It resets to the playing state
     * (pause icons) at position 0 and picks the icon by asset type; a beat uses one of two icons
     * depending on isFreeBeat.
     */
    fun initFields(audioModel: AudioModel) {
        this.audioModel = audioModel

        textTrackName.text = audioModel.name
        textAudioName.text = audioModel.name
        audioModel.date?.let {
            textAudioDescription.show()
            textAudioDescription.text = SimpleDateFormat(
                "MM/dd/yy",
                Locale.getDefault()
            ).format(it)
        } ?: textAudioDescription.hide()
        isPaused = false
        iconBigPlayPause.setImageResource(R.drawable.ic_pause_transparent_round)
        iconSmallPlayPause.setImageResource(R.drawable.ic_pause_green_round)
        updateProgress(0)
        when (audioModel.type) {
            AssetType.MASTER -> iconAudio.setImageResource(R.drawable.ic_master_white)
            AssetType.PROJECT -> iconAudio.setImageResource(R.drawable.ic_project_white)
            AssetType.BEAT -> if (audioModel.isFreeBeat) {
                iconAudio.setImageResource(R.drawable.ic_beat_white)
            } else {
                iconAudio.setImageResource(R.drawable.ic_user_beat_white)
            }
            AssetType.MIX -> iconAudio.setImageResource(R.drawable.ic_mixes_white)
            AssetType.PROJECT_BEAT -> iconAudio.setImageResource(R.drawable.ic_user_beat_white)
            AssetType.RECORDING -> iconAudio.setImageResource(R.drawable.ic_recordings_white)
            else -> {
                // Ignore other types
            }
        }
    }

    fun showShare() {
        imageShare.show()
    }

    /**
     * Swaps each play/pause icon with its loader, so the play/pause icons and the loaders are
     * never shown together.
     */
    fun showHideLoader(shouldShow: Boolean) {
        if (shouldShow) {
            iconBigPlayPause.hide()
            iconSmallPlayPause.hide()
            pbBigLoader.show()
            pbSmallLoader.show()
        } else {
            iconBigPlayPause.show()
            iconSmallPlayPause.show()
            pbBigLoader.hide()
            pbSmallLoader.hide()
        }
    }

    fun setAudioControl(audioControl: AudioControl) {
        this.audioControl = audioControl
    }

    fun setMediaControllerVisibilityListener(mediaControllerVisibilityListener: MediaControllerVisibilityListener) {
        this.mediaControllerVisibilityListener = mediaControllerVisibilityListener
    }

    fun setWaveData(waveData: ByteArray) {
        progressAudioWave.setRawData(waveData)
    }

    fun updateName(name: String) {
        textTrackName.text = name
        textAudioName.text = name
    }

    /**
     * Takes the duration in milliseconds and drops the remainder, e.g. 185400 gives 185 s: both
     * bar maxima become 185 and the duration label reads -03:05.
     */
    fun updateMaxProgress(maxProgress: Int) {
        durationSec = maxProgress / PROGRESS_FACTOR
        progressSmallAudio.max = durationSec
        progressBigAudio.max = durationSec
        textTrackDuration.showNegativeTime(durationSec)
    }

    /**
     * Starts the volume bar at 80 % of the maximum, e.g. 15 gives 12. This is not a touch change,
     * so the player volume itself is not changed here.
     */
    fun setMaxVolume(maxVolume: Int) {
        seek_volume.max = maxVolume
        seek_volume.progress = (0.8f * maxVolume).toInt()
    }

    /**
     * Takes whole seconds and refreshes every position view. The right-hand label shows the time
     * left, e.g. 30 of 185 s reads -02:35.
     */
    fun updateProgress(progressSec: Int) {
        progressAudioWave.progress = wavePercent(progressSec)
        progressSmallAudio.progress = progressSec
        progressBigAudio.progress = progressSec
        textTrackTimeCurrent.showTime(progressSec)
        textTrackDuration.showNegativeTime(durationSec - progressSec)
    }

    // The wave's progress is a percentage of the track, e.g. 30 s of 120 s is 25.
    private fun wavePercent(progressSec: Int) = if (durationSec > 0) progressSec * 100f / durationSec else 0f

    /**
     * Formats seconds as minutes and seconds, e.g. 125 gives 02:05; minutes are not wrapped into
     * hours, so 6000 s gives 100:00.
     */
    private fun TextView.showTime(progressSec: Int) {
        text = String.format(
            Locale.getDefault(),
            "%02d:%02d",
            progressSec / 60,
            progressSec % 60
        )

    }

    private fun TextView.showNegativeTime(durationSec: Int) {
        text = String.format(
            Locale.getDefault(),
            "-%02d:%02d",
            durationSec / 60,
            durationSec % 60
        )
    }

    /**
     * pauseMusic and resumeMusic only change the flag and the icons; playStopAudio is the path
     * that also tells the player.
     */
    fun pauseMusic() {
        isPaused = true
        iconBigPlayPause.setImageResource(R.drawable.ic_play_transparent_round)
        iconSmallPlayPause.setImageResource(R.drawable.ic_play_green_round)
    }

    fun resumeMusic() {
        isPaused = false
        iconBigPlayPause.setImageResource(R.drawable.ic_pause_transparent_round)
        iconSmallPlayPause.setImageResource(R.drawable.ic_pause_green_round)
    }

    /**
     * The icons and flag change before the control is called, so the UI reflects the tap even when
     * no AudioControl is set.
     */
    private fun playStopAudio() {
        if (isPaused) {
            resumeMusic()
            audioControl?.resumeAudio()
        } else {
            pauseMusic()
            audioControl?.audioStop(true)
        }
    }

    /**
     * Showing twice does nothing. Each show resets the volume to DEFAULT_VOLUME on both the player
     * and the bar, then slides the margin from the hidden value to 0.
     */
    fun showMediaController() {
        if (isPlayerShowed) return
        audioControl?.changeVolume(DEFAULT_VOLUME)
        seek_volume.progress = DEFAULT_VOLUME
        mediaControllerVisibilityListener?.mediaControllerVisibility(true)
        startAnimation(intArrayOf(tullyMediaSmallControllerMargin, 0))
    }

    /**
     * When the collapsed bar is visible it slides out straight away. Otherwise the full panel is
     * first swapped back to the bar, and the slide-out runs 400 ms later; isPlayerShowed is
     * flipped here by hand, so startAnimation is told not to flip it again.
     */
    fun hideMediaController() {
        if (isPlayerShowed) {
            mediaControllerVisibilityListener?.mediaControllerVisibility(false)
            if (isFullPlayerVisible()) {
                startAnimation(
                    intArrayOf(
                        0,
                        tullyMediaSmallControllerMargin
                    ),
                    isNeedToReset = true,
                    isHeightIncreased = false,
                )
            } else {
                isPlayerShowed = !isPlayerShowed
                animatePlayer(GONE, VISIBLE)
                Handler().postDelayed({
                    startAnimation(
                        intArrayOf(
                            0,
                            tullyMediaSmallControllerMargin
                        ),
                        false,
                        !isPlayerShowed,
                        false,
                    )
                }, 400)
            }
        }
    }

    /**
     * Does the same steps as hideMediaController with a zero-length animation and no delay, so the
     * view jumps to the hidden margin at once.
     */
    fun quickHideMediaController() {
        if (isPlayerShowed) {
            mediaControllerVisibilityListener?.mediaControllerVisibility(false)

            if (isFullPlayerVisible()) {
                startAnimation(
                    intArrayOf(
                        0,
                        tullyMediaSmallControllerMargin
                    ), true, true, duration = 0L
                )
            } else {
                isPlayerShowed = !isPlayerShowed
                animatePlayer(GONE, VISIBLE)
                startAnimation(
                    intArrayOf(
                        0,
                        tullyMediaSmallControllerMargin
                    ), false, duration = 0L
                )
            }

        }
    }

    /**
     * Each call makes a new runnable for the given player but keeps any existing Handler, and
     * posts the first tick at once.
     */
    fun startUpdatingProgress(mediaPlayer: MediaPlayer) {
        progressRunnable = ProgressRunnable(mediaPlayer)
        progressHandler = progressHandler ?: Handler()
        progressRunnable?.let { progressHandler?.post(it) }
    }

    /**
     * Removes the pending tick and drops the handler. A tick already running then finds
     * progressHandler null and does not post again, which ends the loop.
     */
    fun releaseProgressHandler() {
        progressRunnable?.let { progressHandler?.removeCallbacks(it) }
        progressHandler = null
    }

    fun isVisible(): Boolean {
        return isPlayerShowed
    }

    /**
     * True when the collapsed container is visible, that is, when the full panel is not expanded.
     */
    fun isFullPlayerVisible(): Boolean {
        return containerPlayerCollapsed?.visibility == VISIBLE
    }

    /**
     * Slides the view by animating its bottom margin through values, e.g. from the hidden margin
     * down to 0 to show it. The parent must give MarginLayoutParams or the cast fails on the first
     * frame.
     */
    private fun startAnimation(
        values: IntArray,
        shouldTogglePlayerShowing: Boolean = true,
        isNeedToReset: Boolean = false,
        isHeightIncreased: Boolean = true,
        duration: Long = MEDIA_CONTROLLER_ANIMATION_DURATION
    ) {
        //animate only margin to be working as showing/hiding
        val animator = ValueAnimator.ofInt(*values)
        animator.addUpdateListener {
            val animatedValue = it.animatedValue as Int
            val layoutParams = (layoutParams as ViewGroup.MarginLayoutParams)
            layoutParams.bottomMargin = animatedValue
            // Assigning the params back makes the view lay out again; changing the margin alone
            // would not move it.
            setLayoutParams(layoutParams)
        }

        if (shouldTogglePlayerShowing) {
            isPlayerShowed = !isPlayerShowed
        }

        animator.duration = duration
        animator.start()
    }

    @SuppressLint("RestrictedApi")
    private fun animatePlayer(fullPlayerVisibility: Int, smallPlayerVisibility: Int) {
        val transition = TransitionSet()
        transition.addTransition(ChangeBounds()).addTransition(Fade())
        // The delayed transition must begin before the visibility changes so that it captures both
        // states and animates the bounds and the fade between them.
        TransitionManager.beginDelayedTransition(this, transition)
        containerPlayerFull.visibility = fullPlayerVisibility
        containerPlayerCollapsed.visibility = smallPlayerVisibility
    }

    /**
     * Moves the position by the step read from resources, in milliseconds. Backward is clamped at
     * 0, e.g. 3000 - 10000 gives 0; a forward step inside the track, e.g. 3000 + 10000, seeks to
     * 13000 and shows 13 s. Nothing happens without an AudioControl.
     */
    private fun rewind(isForward: Boolean) {
        audioControl?.also {
            val step = context.resources.getInteger(R.integer.rewind_step_millis)
            val timeToPlay =
                if (isForward) currentPositionMillis + step else currentPositionMillis - step
            val timeToSeek = if (isForward) {
                if (timeToPlay > durationSec * PROGRESS_FACTOR) 0 else timeToPlay
            } else {
                if (timeToPlay < 0) 0 else timeToPlay
            }

            it.updateMediaSeek(timeToSeek)
            currentPositionMillis = timeToSeek
            updateProgress(timeToSeek / PROGRESS_FACTOR)
        }
    }

    //value of the selected track button
    private fun switchTrack(btnId: Int) {
        audioControl?.switchTrack(btnId)
    }


    /**
     * Each tick reads the player position and reposts itself one second later. A failing read is
     * only logged, and the loop goes on while progressHandler is set.
     */
    private inner class ProgressRunnable(private val mediaPlayer: MediaPlayer) : Runnable {
        override fun run() {
            try {
                currentPositionMillis = mediaPlayer.currentPosition
                updateProgress(currentPositionMillis / PROGRESS_FACTOR)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            progressHandler?.postDelayed(this, 1000L)
        }
    }

    companion object {
        private const val MEDIA_CONTROLLER_ANIMATION_DURATION = 150L
        private const val DEFAULT_VOLUME = 50
        private const val VOLUME_SEEK_WIDTH_DP = 100
        /**
         * Milliseconds per second; it converts between the player's millisecond positions and the
         * second-based bars and labels.
         */
        private const val PROGRESS_FACTOR = 1000
    }

    /**
     * Lets the host learn whether the controller is shown; panel switches also report true.
     */
    interface MediaControllerVisibilityListener {
        fun mediaControllerVisibility(isShown: Boolean)
    }
}
