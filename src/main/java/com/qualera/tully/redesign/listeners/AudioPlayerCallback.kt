package com.qualera.tully.redesign.listeners

import com.qualera.tully.redesign.model.AudioModel

/**
 * Plays or stops the audio a list row asks for.
 */
interface AudioPlayerCallback {
    fun playAudio(audioModel: AudioModel)
    fun stopAudio(isReset: Boolean, isNeedHideController: Boolean)
}
