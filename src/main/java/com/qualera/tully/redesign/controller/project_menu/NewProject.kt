/*
 * Menu action with no data, asking to start a new project.
 */
package com.qualera.tully.redesign.controller.project_menu

object NewProject : ProjectMenuAction()
