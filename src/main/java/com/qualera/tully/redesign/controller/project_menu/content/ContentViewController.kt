/*
 * Routes a chosen project menu item either to a new-project action or to showing that item's
 * content panel inside contentContainer. Each panel starts as a ViewStub. Assigning
 * contentContainer puts one inflate listener on every item's stub. The first time a panel is
 * shown, its inflated view goes to the matching child controller, which is created lazily at that
 * point. Later shows of the same item find the stub gone and reveal the already inflated view by
 * its content id. currentContainerView tracks the single visible panel so it can be hidden before
 * another is shown.
 */
package com.qualera.tully.redesign.controller.project_menu.content

import android.view.View
import android.view.ViewStub
import androidx.constraintlayout.widget.ConstraintLayout
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.R
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.project_menu.HidePlayer
import com.qualera.tully.redesign.controller.project_menu.NewProject
import com.qualera.tully.redesign.ui.item.menu.ProjectMenuItem
import com.qualera.tully.redesign.viewmodel.ProjectMenuViewModel

/**
 * VC describing logic of showing content menu items
 */
open class ContentViewController(configuration: ControllerConfiguration,
                            internal val viewModel: ProjectMenuViewModel,
                            private val project: Project?,
                            actionListener: (VCAction) -> Unit) : BaseController(configuration, actionListener) {

    /**
     * Panel last revealed by showContent; stays null until the first item other than NEW_PROJECT
     * is shown.
     */
    private var currentContainerView : View? = null

    var contentContainer : ConstraintLayout? = null
        set(value) {
            field = value
            // Stubs must get their listener before showContent inflates them, or the child
            // controllers never receive their views.
            if (field != null) {
                initContentStubs()
            }
        }

    /**
     * VC controlling open project UI
     */
    private val openProjectVC : OpenProjectViewController by lazy { OpenProjectViewController(configuration, viewModel, actionListener) }

    /**
     * VC controlling change beat UI
     */
    private val changeBeatVC : ChangeBeatViewController by lazy { ChangeBeatViewController(configuration, viewModel, actionListener) }

    /**
     * VC controlling import UI
     */
    private val importViewController : ImportViewController by lazy { ImportViewController(configuration, actionListener) }

    /**
     * Shared by every stub and dispatched on the inflated view's id; ids not listed here are
     * ignored. Reading a child controller property here is what first creates that lazy
     * controller.
     */
    private val inflatedStubListener = ViewStub.OnInflateListener { _, inflated ->
        when(inflated.id){
            R.id.vmps_change_beat -> {
                changeBeatVC.rvBeats = inflated.findViewById(R.id.vmpcb_beats)
            }
            R.id.vmps_project_open -> {
                openProjectVC.rvProjects = inflated.findViewById(R.id.vmpo_projects)
            }

            R.id.vmps_import -> {
                importViewController.contentView = inflated
            }
        }
    }


    private fun initContentStubs(){
        for(item in ProjectMenuItem.values()){
            // Items whose stub is not in the container, such as stubs already inflated, are
            // skipped by the safe calls.
            contentContainer?.findViewById<ViewStub>(item.stubViewId)?.setOnInflateListener(inflatedStubListener)
        }
    }

    /**
     * function for showing passed [projectMenuItem]
     */
    fun showContent(projectMenuItem: ProjectMenuItem){
        if(projectMenuItem == ProjectMenuItem.NEW_PROJECT){
            actionListener?.invoke(NewProject)
        }else {
            actionListener?.invoke(HidePlayer)
            currentContainerView?.hide()
            // Once inflated, a ViewStub removes itself from the layout, so this lookup returns
            // null on later visits and the fallback branch below runs.
            val stub = contentContainer?.findViewById<ViewStub>(projectMenuItem.stubViewId)
            if(stub != null){
                // inflate invokes inflatedStubListener before it returns, so the child controller
                // already holds its views here.
                currentContainerView = stub.inflate()
            }else {
                // If neither the stub nor the content view is found, currentContainerView keeps
                // pointing at the previous, now hidden, panel.
                val contentView = contentContainer?.findViewById<View>(projectMenuItem.contentId)
                if(contentView != null){
                    currentContainerView = contentView
                    contentView.show()
                }
            }
        }
    }
}
