/*
 * Studio action that delivers a loaded recording to the players.
 */
package com.qualera.tully.redesign.controller.studio.players

import com.qualera.tully.FirebaseDataModels.Recording

data class FileLoadedRecording(val recording: Recording) : StudioAction()
