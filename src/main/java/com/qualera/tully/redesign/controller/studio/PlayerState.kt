/*
 * Holds one player's mutable playback, volume, looping and recording state, with toggles that flip
 * its flags in place.
 */
package com.qualera.tully.redesign.controller.studio

import com.qualera.tully.redesign.controller.AudioStatus
import com.qualera.tully.redesign.controller.studio.players.LoopProgress

data class PlayerState(
    var audioStatus: AudioStatus,
    var audioProgress: Int,
    var volume: Float,
    var previousVolume: Float = PLAYER_MIN_VOLUME,
    var isRepeatTrack: Boolean,
    var isLooping: Boolean,
    var isRecording: Boolean,
    var loopProgress: LoopProgress?,
    var isRecordingWithPlay: Boolean
) {
    /**
     * Muted means the volume is exactly 0f, so any positive volume counts as unmuted.
     */
    val isMuted: Boolean
        get() = volume == PLAYER_MIN_VOLUME

    fun toggleRepeatTrack() {
        isRepeatTrack = !isRepeatTrack
    }

    fun toggleLooping() {
        isLooping = !isLooping
    }

    fun toggleRecordingState(isWithPlay: Boolean = false) {
        // The with-play flag is overwritten on every call, even when recording turns off, and
        // falls back to false unless true is passed.
        isRecordingWithPlay = isWithPlay
        isRecording = !isRecording
    }

    companion object {
        const val PLAYER_DEFAULT_VOLUME = 0.5f
        const val PLAYER_MIN_VOLUME = 0f
    }
}
