/*
 * Menu action that wraps a single project menu item as data.
 */
package com.qualera.tully.redesign.controller.project_menu

import com.qualera.tully.redesign.ui.item.menu.ProjectMenuItem

data class ShowContent(val menuItem: ProjectMenuItem) : ProjectMenuAction()
