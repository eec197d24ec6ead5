/*
 * Menu action sent when the menu's close button is tapped.
 */
package com.qualera.tully.redesign.controller.project_menu

object Dismiss : ProjectMenuAction()
