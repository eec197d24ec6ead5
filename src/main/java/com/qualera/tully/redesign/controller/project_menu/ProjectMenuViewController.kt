/*
 * Builds the project menu screen once it is given a root view. Setting rootView wires the close
 * button to emit Dismiss and shows the project name, or the untitled string when there is no
 * project. It then passes the menu list to a menu child controller and the content area to a
 * content child controller. Both children are created lazily on first use. The menu child's
 * actions are filtered: ShowContent opens that item in the content child, and every other action
 * is passed on to this controller's listener. Whether project is null decides if the menu treats a
 * project as open.
 */
package com.qualera.tully.redesign.controller.project_menu

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.R
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.project_menu.content.ContentViewController
import com.qualera.tully.redesign.controller.studio.players.AudioCastType
import com.qualera.tully.redesign.viewmodel.ProjectMenuViewModel

class ProjectMenuViewController(
    configuration: ControllerConfiguration,
    internal val viewModel: ProjectMenuViewModel,
    internal val project: Project?,
    private val isFreeUser: Boolean,
    actionListener: (VCAction) -> Unit
) : BaseController(configuration, actionListener) {
    /**
     * Assigning null only clears the field; listeners and child views set earlier stay in place.
     */
    var rootView: View? = null
        set(value) {
            field = value
            if (value != null) {
                setListeners()
                value.findViewById<TextView>(R.id.fmp_project_name).text =
                    project?.project_name ?: value.resources.getString(R.string.untitled)
                // This first access creates the menu child, so its listener closure refers to the
                // content child, which is created in the next line.
                menuVC.setRvMenu(value.findViewById<RecyclerView>(R.id.fmp_menu))
                contentVC.contentContainer = value.findViewById<ConstraintLayout>(R.id.fmp_content_container)
            }
        }

    private val menuVC: MenuViewController by lazy {
        initMenuVC()
    }

    private val contentVC: ContentViewController by lazy {
        ContentViewController(configuration, viewModel, project, actionListener)
    }

    fun initVC(rootView: View?) {
        this.rootView = rootView
    }

    private fun setListeners() {
        rootView?.apply {
            findViewById<FrameLayout>(R.id.fmp_close)?.setOnClickListener {
                actionListener?.invoke(Dismiss)
            }
        }
    }

    /**
     * Wrapping the listener lets this controller use ShowContent itself, so it never reaches the
     * outer listener.
     */
    private fun initMenuVC() = MenuViewController(
        configuration = configuration,
        isProjectOpen = project != null,
        isFreeUser = isFreeUser,
        actionListener = {
            if (it is ShowContent) {
                contentVC.showContent(it.menuItem)
            } else {
                actionListener?.invoke(it)
            }
        }
    )

    fun castAudioToType(type: AudioCastType) {
        castAudio(type)
    }
}
