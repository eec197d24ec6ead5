/*
 * Action wrapping a ProjectBeat that may be null, compared by value.
 */
package com.qualera.tully.redesign.controller.tracks

import com.qualera.tully.FirebaseDataModels.ProjectBeat

data class UpdateProjectAudio(
    val projectBeat: ProjectBeat?,
) : TracksStudioAction()
