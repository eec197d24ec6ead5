/*
 * Chooses a MediaPlayer data source for an AudioModel and requests audio focus for music playback.
 * Playback prefers a local copy of the file. If there is none, a free beat picks its standard or
 * high-resolution URL from the streaming-quality setting and the network type, and any other audio
 * uses its standard URL.
 */
@file:JvmName("MediaExtKt")

package com.qualera.tully.redesign.common

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.widget.Toast
import com.qualera.tully.Utils.AudioQualityUtils
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.model.AudioModel

fun MediaPlayer.setDataSource(context: Context?, audioModel: AudioModel) {
    val localFile = context?.getFileFromDevice(audioModel)
    // The local file takes priority even when URLs are present. If setting the source fails, a
    // toast is shown instead of the exception propagating.
    if (localFile != null && localFile.exists()) {
        try {
            setDataSource(localFile.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Failed to play", Toast.LENGTH_LONG).show()
        }
    } else if (audioModel.isFreeBeat) {
        // "mp3" uses downloadURL, "wav" uses downloadURL_hr and "auto" decides by network; any
        // other value sets no source.
        when (AudioQualityUtils.getStreamingQuality()) {
            "mp3" -> {
                setDataSource(audioModel.downloadURL)
            }
            "wav" -> {
                setDataSource(audioModel.downloadURL_hr)
            }
            "auto" -> {
                // Only "wifi" selects the high-resolution URL; "mobile data" and every other
                // status fall back to the standard one.
                when (Utils.checkNetworkStatus(context)) {
                    "wifi" -> {
                        setDataSource(audioModel.downloadURL_hr)
                    }
                    "mobile data" -> {
                        setDataSource(audioModel.downloadURL)
                    }
                    else -> {
                        setDataSource(audioModel.downloadURL)
                    }
                }
            }
        }
    } else {
        try {
            setDataSource(audioModel.downloadURL)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Failed to play", Toast.LENGTH_LONG).show()
        }
    }
}

fun AudioManager.requestAudioFocus(audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener) {
    // From API 26, focus is requested through an AudioFocusRequest with music attributes. Older
    // versions use the deprecated call with STREAM_MUSIC.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        requestAudioFocus(
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build())
    } else {
        @Suppress("DEPRECATION")
        requestAudioFocus(
            audioFocusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN)
    }
}
