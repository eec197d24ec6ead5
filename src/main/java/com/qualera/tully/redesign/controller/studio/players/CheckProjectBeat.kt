/*
 * Studio action asking for a project beat check; the beat may be null.
 */
package com.qualera.tully.redesign.controller.studio.players

import com.qualera.tully.FirebaseDataModels.ProjectBeat

data class CheckProjectBeat(val projectBeat: ProjectBeat?): StudioAction()
