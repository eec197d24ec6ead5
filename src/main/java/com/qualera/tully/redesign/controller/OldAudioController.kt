/*
 * Plays one audio model at a time through a single MediaPlayer and holds audio focus while it
 * plays. playAudio resets the player, installs a prepared listener that takes focus and starts
 * playback, then prepares asynchronously. Completion, errors and loss of focus all lead to
 * stopAudio, which drops focus and resets the player for the next track. The isPreparedForPlaying
 * flag lets seekTo act only between preparation and the next stop. After destroy the player is
 * released and can't be reused.
 */
package com.qualera.tully.redesign.controller

import android.media.AudioManager
import android.media.MediaPlayer

import com.qualera.tully.redesign.common.requestAudioFocus
import com.qualera.tully.redesign.common.setDataSource
import com.qualera.tully.redesign.listeners.AudioPlayerCallback
import com.qualera.tully.redesign.model.AudioModel

class OldAudioController(
    controllerConfiguration: ControllerConfiguration,
    private val audioPreparedCallback: AudioPreparedCallback? = null
) : BaseController(controllerConfiguration), AudioPlayerCallback,
    AudioManager.OnAudioFocusChangeListener {

    val mediaPlayer =
        MediaPlayer().apply {
            setOnCompletionListener {
                stopAudio()
            }
            setOnErrorListener { mp, what, extra ->
                stopAudio()
                // Returning false tells MediaPlayer the error was not handled, so it also calls
                // the completion listener and stopAudio may run a second time.
                false
            }
        }

    private var isPreparedForPlaying = false

    override fun playAudio(audioModel: AudioModel) {
        // Resetting first puts the player back in the idle state, because setting a data source in
        // any other state throws IllegalStateException.
        stopAudio()
        // Each call replaces the previous prepared listener, so only the latest model starts
        // playback.
        mediaPlayer.setOnPreparedListener {
            isPreparedForPlaying = true
            audioManager?.requestAudioFocus(this)
            it.start()
            audioPreparedCallback?.onAudioPrepared(mediaPlayer)
        }

        // This call is outside the try block, so anything it throws reaches the caller.
        mediaPlayer.setDataSource(configuration.context, audioModel)

        try {
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both flags are ignored here; every stop drops focus and resets the player.
     */
    override fun stopAudio(isReset: Boolean, isNeedHideController: Boolean) {
        // The flag is cleared before the reset so that seekTo stops touching the player at once.
        isPreparedForPlaying = false
        audioManager?.abandonAudioFocus(this)
        try {
            mediaPlayer.reset()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // A duckable transient loss is not in this check, so playback goes on at full volume.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopAudio()
        }
    }

    fun setVolume(volume: Float) {
        mediaPlayer.setVolume(volume, volume)
    }

    override fun destroy() {
        super.destroy()
        audioManager?.abandonAudioFocus(this)
        mediaPlayer.release()
    }

    fun pauseAudio() {
        mediaPlayer.pause()
    }

    fun resumeAudio() {
        mediaPlayer.start()
    }

    fun seekTo(progress: Int) {
        // Before preparation finishes, or after a stop, the seek is silently dropped.
        if (isPreparedForPlaying) mediaPlayer.seekTo(progress)
    }

    private fun stopAudio() = stopAudio(true, true)

    interface AudioPreparedCallback {
        fun onAudioPrepared(mediaPlayer: MediaPlayer)
    }
}
