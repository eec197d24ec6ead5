/*
 * Studio action to create a project, with shortcuts for the recording and lyric kinds.
 */
package com.qualera.tully.redesign.controller.studio.players

data class CreateProject(val action: CreateAction): StudioAction() {
    companion object {
        fun recordingAction() = CreateProject(CreateAction.RECORDING)

        fun lyricAction() = CreateProject(CreateAction.LYRIC)
    }
}
