package com.qualera.tully.redesign.controller.project_menu

import androidx.recyclerview.widget.RecyclerView

import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.ui.item.menu.ProjectMenuItem
import com.qualera.tully.redesign.ui.item.menu.ProjectMenuRVItem

/**
 * Lists the project menu's rows and sends ShowContent for a tapped enabled row. Import and
 * change beat work on the open project, so without one their rows are disabled.
 */
class MenuViewController(
    configuration: ControllerConfiguration,
    private val isProjectOpen: Boolean,
    private val isFreeUser: Boolean,
    actionListener: (VCAction) -> Unit
) : BaseController(configuration, actionListener) {

    /**
     * Taps on disabled rows, or on rows of another item type, send nothing.
     */
    private val menuAdapter = RecyclerAdapter { _, item ->
        if (item is ProjectMenuRVItem && item.isEnabled) actionListener?.invoke(ShowContent(item.item))
    }

    fun setRvMenu(rvMenu: RecyclerView) {
        rvMenu.adapter = menuAdapter
        // One row per ProjectMenuItem, in the enum's declaration order.
        menuAdapter.updateData(ProjectMenuItem.values().map {
            val needsProject = it == ProjectMenuItem.IMPORT || it == ProjectMenuItem.CHANGE_BEAT
            // Only IMPORT and CHANGE_BEAT depend on an open project. Every other row is always
            // enabled.
            ProjectMenuRVItem(it, isProjectOpen || !needsProject, isFreeUser)
        })
    }
}
