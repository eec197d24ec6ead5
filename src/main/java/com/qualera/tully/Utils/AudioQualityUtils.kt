package com.qualera.tully.Utils

/**
 * The audio quality the user chose in the profile: "mp3", "wav", or "auto" (wav on wifi, mp3
 * otherwise).
 */
object AudioQualityUtils {
    private var streamingQuality = "auto"

    fun updateAudioQuality(audioSettings: String?) {
        if (audioSettings != null) streamingQuality = audioSettings
    }

    fun getStreamingQuality() = streamingQuality
}
