package com.qualera.tully.redesign.listeners

import com.qualera.tully.FirebaseDataModels.BeatAudio

/**
 * Receives the beat picked to become the project's beat.
 */
interface BeatUploadListener {
    /**
     * MainStudioFragment passes the beat on to its controller's updateProjectAudio.
     */
    fun beatUpload(audioFile: BeatAudio)
}
