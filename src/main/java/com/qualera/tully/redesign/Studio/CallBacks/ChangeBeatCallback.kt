package com.qualera.tully.redesign.Studio.CallBacks

import com.qualera.tully.FirebaseDataModels.BeatAudio

/** Told which beat was chosen to become the project's beat. */
interface ChangeBeatCallback {
    fun changeBeat(audioFile: BeatAudio?)
}
