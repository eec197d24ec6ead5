/*
 * Menu action with no data, asking the sender's own removal.
 */
package com.qualera.tully.redesign.controller.project_menu

object SelfRemoveAction : ProjectMenuAction()
