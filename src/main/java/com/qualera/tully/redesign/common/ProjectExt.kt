/*
 * Extension helpers that map a project's beat or a recording to a file in the app's asset folder,
 * build a project's main ProjectBeat from a BeatAudio, delete the old beat file, and send
 * analytics events. createProjectBeatFromAudio replaces beat outright, so
 * removePreviousProjectBeatFile has to run before it to delete the old file, because afterwards
 * getMainBeatFile resolves the new tid.
 */
package com.qualera.tully.redesign.common

import android.content.res.Resources
import com.qualera.tully.App
import com.qualera.tully.Firebase.Constants
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.Utils.Utils
import java.io.File
import java.util.Locale
import org.apache.commons.io.FilenameUtils

fun Project.createDescription(resources: Resources) = resources.getString(R.string.project_item_desc_format, this.recordingCount, this.lyricsCount)

fun Project.getMainBeatFile() =
        File(Utils.getDirectory(App.getInstance(), Constants.ASSET_FOLDER), beat?.tid ?: "")

fun Recording.getRecordingFile() =
        File(Utils.getDirectory(App.getInstance(), Constants.ASSET_FOLDER), tid)


fun Project.createProjectBeatFromAudio(audioFile: BeatAudio, tid: String? = null) {
    this.beat = ProjectBeat().apply {
        duration = audioFile.duration
        name = audioFile.title
        if (tid != null) {
            this.tid = tid
        } else {
            // Without a given tid, the file name is the current millisecond time plus the
            // extension of the audio's file name, so a .wav source yields a name like 123456.wav.
            this.tid = (System.currentTimeMillis().toString() + "." + FilenameUtils.getExtension(Utils.getFileNameBasedOnSettingOfAudio(audioFile)))
        }
        project_name = this@createProjectBeatFromAudio.project_name
        // The beat's id and projectId both take the project's fireNodeId.
        id = this@createProjectBeatFromAudio.fireNodeId
        beatKey = audioFile.id
        icon = audioFile.icon
        size = audioFile.size
        // Audio with no type counts as an import, which also triggers the Import_Beat_Create event
        // below.
        type = audioFile.type ?: "IMPORT"
        lowerTitle = audioFile.title.lowercase(Locale.getDefault())
        projectId = this@createProjectBeatFromAudio.fireNodeId
        audioFileId = audioFile.id
        mainFile = true
        isMainRecording = true
    }

    if (this.beat.type == "IMPORT") {
        ReactEventHelper.sendEventAnalytics("Import_Beat_Create", null)
    }
}

fun Project.removePreviousProjectBeatFile() {
    // Only a project that has a beat has a file to remove, and the file is deleted only if it
    // exists.
    if (this.beat != null) {
        val beatFile = this.getMainBeatFile()
        if (beatFile.exists()) {
            beatFile.delete()
        }
    }
}

/**
 * Empty means no recordings, no beat, and lyrics that are null or empty.
 */
fun Project.isEmptyProject() = this.recordingCount == 0 && this.beat == null && this.lyricsData.isNullOrEmpty()
fun Project.trackRecordingEvents() {
    ReactEventHelper.sendEventAnalytics("Start_Recording_Create", null)
    // Start_Recording_Create is sent on every call, and the per-beat event only for free beats
    // that have a beatKey.
    if (this.beat != null && this.beat.type == "FREE_BEAT" && this.beat.beatKey != null) {
        ReactEventHelper.sendEventAnalytics("recording_on_${this.beat.beatKey}", null)
    }
}
