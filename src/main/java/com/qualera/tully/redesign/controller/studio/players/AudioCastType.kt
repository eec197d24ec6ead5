/*
 * Lists the audio output kinds: bluetooth, headphone, speaker or default.
 */
package com.qualera.tully.redesign.controller.studio.players

enum class AudioCastType {
    BLUETOOTH, HEADPHONE, SPEAKER, DEFAULT
}
