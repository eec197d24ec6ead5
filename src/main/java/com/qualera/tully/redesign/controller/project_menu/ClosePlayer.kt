/*
 * Menu action with no data, asking for the player to close.
 */
package com.qualera.tully.redesign.controller.project_menu

object ClosePlayer : ProjectMenuAction()
