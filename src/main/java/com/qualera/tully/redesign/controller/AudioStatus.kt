/*
 * Playback states of the audio player, as published by AudioController.
 */
package com.qualera.tully.redesign.controller

enum class AudioStatus {
    PLAYING, PAUSED, STOPPED, PREPARING
}
