/*
 * A single-method callback asking its implementer to create a new project.
 */
package com.qualera.tully.redesign.listeners

interface NewProjectCallback {
    fun createNewProject()
}
