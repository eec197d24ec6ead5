/*
 * Plays one audio item at a time through a single MediaPlayer and exposes its status and position
 * as LiveData. playAudio prepares the player asynchronously, and the prepared listener starts
 * playback only if the status is still PREPARING, so toggle can hold back or resume a pending
 * start. While playing, a runnable that posts itself again publishes the position every 20 ms and,
 * when a loop range is set, keeps playback inside that range. Audio focus is requested on start
 * and given up on stop and destroy, and the destroy event forwarded by the base class releases the
 * player.
 */
package com.qualera.tully.redesign.controller

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.qualera.tully.R
import com.qualera.tully.redesign.common.setDataSource
import com.qualera.tully.redesign.controller.studio.players.LoopProgress
import com.qualera.tully.redesign.controller.studio.players.Rewind
import com.qualera.tully.redesign.listeners.AudioPlayerCallback
import com.qualera.tully.redesign.logs.TullyLogger
import com.qualera.tully.redesign.model.AudioModel

import kotlin.properties.Delegates

class AudioController(controllerConfiguration: ControllerConfiguration) :
    BaseController(controllerConfiguration), AudioPlayerCallback,  AudioManager.OnAudioFocusChangeListener {

    /**
     * Loop range given in percent of the track; while it is set, setRepeatTrack has no effect and
     * the progress runnable enforces the range.
     */
    private var loopProgress: LoopProgress? = null
    /**
     * Decides whether a finished track restarts or stops; both isLooping and setRepeatTrack write
     * it.
     */
    var isLoopOn = false

    var isLooping = false
        set(value) {
            field = value
            isLoopOn = value
            // Turning looping off drops the range, so a later setRepeatTrack call can take effect
            // again.
            if (!value) {
                loopProgress = null
            }
        }

    /**
     * Loop start in milliseconds from the last updateLoopProgress call, kept to detect that the
     * range start has moved.
     */
    private var pStartTimeMillis: Double = 0.0
    private val _innerAudioStatusLiveData = MutableLiveData<AudioStatus>()
    val audioStatusLiveData: LiveData<AudioStatus> = _innerAudioStatusLiveData
    /**
     * Every assignment pushes the new status with LiveData.setValue, so the status must only
     * change on the main thread.
     */
    var audioStatus: AudioStatus by Delegates.observable(AudioStatus.STOPPED){ _, _, new ->
        _innerAudioStatusLiveData.value = new
    }

    /**
     * Set once the player finished preparing the current audio and cleared when it is reset, so a
     * toggle back to playing before then waits for the prepared callback.
     */
    private var isPrepared = false

    /**
     * When a track completes, the player restarts it if loop is on; otherwise it is fully stopped
     * and reset, which also gives up audio focus.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer().apply {
        setOnCompletionListener {
            if (isLoopOn){
                it?.start()
            } else{
                stopAudio()
            }
        }
    }

    private val _innerMediaProgressLiveData = MutableLiveData<Int>()
    val mediaProgressLiveData: LiveData<Int> = _innerMediaProgressLiveData
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * controller.
     */
    private val progressHandler = Handler()
    /**
     * Lazy, so the runnable can refer to itself when it posts again; it keeps running until
     * stopProgressUpdatingHandler removes it.
     */
    private val progressRunnable: Runnable by lazy {
        Runnable {
            val currentPosition = mediaPlayer.currentPosition
            if(isLoopOn){
                updateLoopProgress()
            }
            _innerMediaProgressLiveData.value = currentPosition
            progressHandler.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY)
        }
    }

    /**
     * Returns 0 whenever the player is not playing, including while paused.
     */
    val mediaCurrentPosition: Int
        get() = if (mediaPlayer.isPlaying) mediaPlayer.currentPosition else 0

    override fun playAudio(audioModel: AudioModel) {
        audioStatus = AudioStatus.PREPARING
        // The listener is set before prepareAsync so it is in place when preparation ends; if
        // toggle has moved the status to PAUSED by then, the player stays prepared but silent.
        mediaPlayer.setOnPreparedListener {
            isPrepared = true
            if(audioStatus == AudioStatus.PREPARING)
                startAudio()
        }
        mediaPlayer.setDataSource(configuration.context, audioModel)
        try {
            mediaPlayer.prepareAsync()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Toast.makeText(configuration.context, configuration.context.getString(R.string.error_playing_audio), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Resets the player to idle, so the next play has to set a data source and prepare again.
     */
    override fun stopAudio(isReset: Boolean, isNeedHideController: Boolean) {
        audioStatus = AudioStatus.STOPPED
        isPrepared = false
        audioManager?.abandonAudioFocus(this)
        mediaPlayer.reset()
        stopProgressUpdatingHandler()
    }

    /**
     * Only loss and transient loss pause playback; focus coming back does not resume it.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                pauseAudio()
        }
    }

    override fun stopped() {
        super.stopped()
        TullyLogger.log(this, "controller stopped")
    }

    /**
     * super.destroy runs first and resets the audio mode; after release this player cannot be used
     * again.
     */
    override fun destroy() {
        super.destroy()
        TullyLogger.log(this, "controller destroy")
        stopProgressUpdatingHandler()
        audioManager?.abandonAudioFocus(this)
        mediaPlayer.release()
    }

    fun toggle(audioModel: AudioModel) {
        when (audioStatus) {
            AudioStatus.PLAYING -> {
                pauseAudio()
            }
            // A preparation paused by the toggle before goes back to PREPARING, so the prepared
            // listener starts playback.
            AudioStatus.PAUSED -> {
                if (isPrepared) startAudio() else audioStatus = AudioStatus.PREPARING
            }
            AudioStatus.STOPPED -> {
                playAudio(audioModel)
            }
            AudioStatus.PREPARING -> {
                audioStatus = AudioStatus.PAUSED
            }
            else -> {}
        }
    }

    /**
     * Seeks only while playing or paused. With a step of 5000 ms and a position of 3000, going
     * back gives 0, which restarts the track.
     */
    fun rewind(action: Rewind) {
        if (audioStatus == AudioStatus.PLAYING || audioStatus == AudioStatus.PAUSED) {
            val currentPosition: Int = mediaPlayer.currentPosition
            val stepPositionMillis: Int = configuration.context.resources.getInteger(R.integer.rewind_step_millis)
            var audioTrackPosition: Int = 0
            if (action.isForward) {
                if (currentPosition < mediaPlayer.duration - stepPositionMillis) {
                    audioTrackPosition = currentPosition + stepPositionMillis
                }
            } else {
                if (currentPosition > stepPositionMillis) {
                    audioTrackPosition = currentPosition - stepPositionMillis
                }
            }
            updatePlayedPosition(audioTrackPosition)
            // The new position is published at once, because the progress runnable is not running
            // while paused.
            _innerMediaProgressLiveData.value = audioTrackPosition
        }
    }

    fun resetPlayer() {
        if (audioStatus != AudioStatus.STOPPED) {
            stopAudio()
            _innerMediaProgressLiveData.value = 0
        }
    }

    fun updatePlayedPosition(updatedTrackPosition: Int) {
        mediaPlayer.seekTo(updatedTrackPosition)
    }

    fun updateVolume(volume: Float) {
        mediaPlayer.setVolume(volume, volume)
    }

    /**
     * Ignored while a loop range is set, so the range keeps control of looping.
     */
    fun setRepeatTrack(isRepeatTrack: Boolean) {
        if(loopProgress == null) {
            mediaPlayer.isLooping = isRepeatTrack
            isLoopOn = isRepeatTrack
        }
    }

    fun loopProgress(loopProgress: LoopProgress) {
        this.loopProgress = loopProgress
        // When not playing, startAudio applies the range later.
        if(mediaPlayer.isPlaying) {
            updateLoopProgress()
        }
    }

    fun pauseAudio() {
        // Also covers PREPARING: the status becomes PAUSED so the prepared listener will not start
        // playback, and an exception from pause in that state is only printed.
        if (audioStatus != AudioStatus.STOPPED && audioStatus != AudioStatus.PAUSED) {
            audioStatus = AudioStatus.PAUSED
            try {
                mediaPlayer.pause()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            stopProgressUpdatingHandler()
        }
    }

    // Keeps playback inside the selected loop range and jumps to its start when the range moves
    private fun updateLoopProgress() {
        loopProgress?.let {
            // Example: a start of 10 and an end of 50 on a 200000 ms track give 20000 and 100000
            // ms, so at position 150000 playback jumps back to 20000.
            val startTimeMillis = it.startTimePercent / 100.0 * mediaPlayer.duration
            val endTimeMillis = it.endTimePercent / 100.0 * mediaPlayer.duration
            if (mediaPlayer.currentPosition < startTimeMillis.toInt() || mediaPlayer.currentPosition > endTimeMillis.toInt()) {
                updatePlayedPosition(startTimeMillis.toInt())
            }
            // A changed range start always seeks to the new start, even when the current position
            // is still inside the range.
            if (pStartTimeMillis != startTimeMillis) {
                updatePlayedPosition(startTimeMillis.toInt())
                pStartTimeMillis = startTimeMillis
            }
        }
    }

    private fun startAudio() {
        // The status is set first so observers see PLAYING, and the loop seek runs before start so
        // playback begins inside the range.
        audioStatus = AudioStatus.PLAYING
        audioManager?.requestAudioFocus(this,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        if (isLooping && loopProgress != null) {
            updateLoopProgress()
        }
        mediaPlayer.start()
        startProgressUpdatingHandler()
    }

    fun stopAudio() {
        stopAudio(true, true)
    }

    private fun startProgressUpdatingHandler() {
        progressHandler.post(progressRunnable)
    }

    private fun stopProgressUpdatingHandler() {
        progressHandler.removeCallbacks(progressRunnable)
    }

    companion object {
        private const val PROGRESS_UPDATE_DELAY = 20L
    }

}
