/*
 * Opens a Project, and the Boolean flag defaults to false when callers omit it.
 */
package com.qualera.tully.redesign.listeners

import com.qualera.tully.FirebaseDataModels.Project

interface OpenProjectCallback {
    fun openProject(project: Project, isNeedToStopOpenProject: Boolean = false)
}
