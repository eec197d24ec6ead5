/*
 * Menu action carrying the beat audio to switch the project to.
 */
package com.qualera.tully.redesign.controller.project_menu

import com.qualera.tully.FirebaseDataModels.BeatAudio

data class ChangeBeat(val beatAudio: BeatAudio) : ProjectMenuAction()
