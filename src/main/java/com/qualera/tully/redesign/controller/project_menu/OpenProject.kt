/*
 * Menu action carrying the project to open.
 */
package com.qualera.tully.redesign.controller.project_menu

import com.qualera.tully.FirebaseDataModels.Project

data class OpenProject(val project: Project) : ProjectMenuAction()
