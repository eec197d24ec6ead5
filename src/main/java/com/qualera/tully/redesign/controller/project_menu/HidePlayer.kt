/*
 * Menu action with no data, asking for the player to hide.
 */
package com.qualera.tully.redesign.controller.project_menu

object HidePlayer : ProjectMenuAction()
