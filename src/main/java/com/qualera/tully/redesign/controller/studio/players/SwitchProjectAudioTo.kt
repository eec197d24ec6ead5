/*
 * Studio action carrying the Recording, named newRecording, that the project audio switches to.
 */
package com.qualera.tully.redesign.controller.studio.players

import com.qualera.tully.FirebaseDataModels.Recording

data class SwitchProjectAudioTo(val newRecording: Recording) : StudioAction()
