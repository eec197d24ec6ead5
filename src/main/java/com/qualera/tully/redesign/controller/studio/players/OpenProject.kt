/*
 * An action carrying a Project and the isNeedToStopOpen flag, with equality by value.
 */
package com.qualera.tully.redesign.controller.studio.players

import com.qualera.tully.FirebaseDataModels.Project

data class OpenProject(
    val project: Project,
    val isNeedToStopOpen: Boolean
) : StudioAction()
