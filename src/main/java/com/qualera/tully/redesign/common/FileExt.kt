/*
 * Maps audio assets to files in a local asset directory and returns a File only when it exists on
 * disk. The BeatAudio and Mix variants convert to AudioModel and go through the same lookup. The
 * directory comes from getFileDirForAudio, which returns Constants.ASSET_FOLDER for every input.
 */
package com.qualera.tully.redesign.common

import android.content.Context
import com.qualera.tully.Firebase.Constants
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.Utils.AudioQualityUtils
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.enums.AssetType
import com.qualera.tully.redesign.firebase.models.Mix
import com.qualera.tully.redesign.model.AudioModel
import java.io.File

fun Context.getFileFromDevice(audioModel: AudioModel): File? {
    val assetDir = Utils.getDirectory(this, getFileDirForAudio(audioModel))

    // A null fileName returns null without any disk check.
    val fileName = audioModel.fileName
    return if (fileName != null) {
        val path = if (audioModel.downloadURL.contains(assetDir.absolutePath)) {
            audioModel.downloadURL
        } else {
            fileName
        }
        // When downloadURL already points inside the asset directory, only its last path segment
        // is used; for example, "…/assets/x.wav" resolves to File(assetDir, "x.wav").
        val file = if (audioModel.downloadURL.contains(assetDir.absolutePath)) {
            val downLoadFile = File(audioModel.downloadURL)
            File(assetDir, downLoadFile.name)
        } else {
            File(assetDir, path)
        }

        if (file.exists()) {
            file
        } else {
            null
        }
    } else {
        null
    }
}

fun Context.getFileFromDevice(type: AssetType, projectId: String?, fileName: String?, parentId: String?): File? {
    val assetDir = Utils.getDirectory(this, getFileDirForAudio(type, projectId, parentId))

    return if (fileName != null) {
        // takeIf turns a missing file into null.
        File(assetDir, fileName).takeIf {
            it.exists()
        }
    } else {
        null
    }
}

fun Context.getFileFromDeviceForBeat(beatAudio: BeatAudio): File? {
    return getFileFromDevice(AudioModel.from(beatAudio))
}

fun Context.getFileFromDeviceForMix(mix: Mix): File? {
    return getFileFromDevice(AudioModel.from(mix))
}

fun getFileDirForAudio(type: AssetType, projectId: String?, folderId: String?) =
    Constants.ASSET_FOLDER

private fun getFileDirForAudio(audioModel: AudioModel) =
    getFileDirForAudio(audioModel.type, audioModel.projectId, audioModel.folderID)

/**
 * The receiver Context is not used; the quality comes straight from AudioQualityUtils.
 */
fun Context.getStreamingQualityFromLocal(): String {
    return AudioQualityUtils.getStreamingQuality()
}
