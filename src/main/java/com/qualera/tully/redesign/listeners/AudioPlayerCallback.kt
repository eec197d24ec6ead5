package com.qualera.tully.redesign.listeners

import com.qualera.tully.redesign.model.AudioModel

/**
 * A player that the audio rows and controllers start and stop.
 */
interface AudioPlayerCallback {
    fun playAudio(audioModel: AudioModel)
    /**
     * Stopping and hiding the player bar are separate flags, so audio can stop with the bar left
     * showing.
     */
    fun stopAudio(isReset: Boolean, isNeedHideController: Boolean)
}
