/*
 * Groups the playback, volume, track, seek and cast commands a player can receive.
 */
package com.qualera.tully.redesign.listeners

interface AudioControl {
    fun audioStop(pause: Boolean)
    fun resumeAudio()
    fun closePlayer()
    fun changeVolume(volume: Int)
    fun switchTrack(btnId: Int)
    fun updateMediaSeek(seekTo: Int)
    fun castAudio()
}
