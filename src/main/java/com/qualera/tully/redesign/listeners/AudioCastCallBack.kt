/*
 * Receives the AudioCastType chosen in AudioCastBottomSheet through castAudioTo.
 */
package com.qualera.tully.redesign.listeners

import com.qualera.tully.redesign.controller.studio.players.AudioCastType

interface AudioCastCallBack {
    fun castAudioTo(type: AudioCastType)
}
