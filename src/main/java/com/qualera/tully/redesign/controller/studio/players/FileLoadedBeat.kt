/*
 * Studio action that delivers a loaded beat to the players.
 */
package com.qualera.tully.redesign.controller.studio.players

import com.qualera.tully.FirebaseDataModels.BeatAudio

data class FileLoadedBeat(val beatAudio: BeatAudio) : StudioAction()
