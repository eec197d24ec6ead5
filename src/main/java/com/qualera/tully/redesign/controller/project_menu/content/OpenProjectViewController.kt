/*
 * Lists the projects the user can open and turns a tap into an OpenProject action. Nothing runs
 * until rvProjects is assigned, which ContentViewController does when the open-project stub
 * inflates. The setter attaches the lazily built adapter, subscribes it to
 * viewModel.projectsLiveData with the view lifecycle owner, and only then asks the view model to
 * load. Because of that order, the loaded list reaches the adapter through the observer.
 */
package com.qualera.tully.redesign.controller.project_menu.content

import androidx.recyclerview.widget.RecyclerView
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.redesign.adapter.recycler.ProjectsRecyclerAdapter
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.project_menu.OpenProject
import com.qualera.tully.redesign.listeners.RecyclerItemClickListener
import com.qualera.tully.redesign.viewmodel.ProjectMenuViewModel

class OpenProjectViewController(configuration: ControllerConfiguration,
                                private val viewModel: ProjectMenuViewModel,
                                actionListener: (VCAction) -> Unit
) : BaseController(configuration, actionListener), RecyclerItemClickListener<Project> {

    var rvProjects : RecyclerView? = null
        set(value) {
            field = value
            field?.apply {
                adapter = projectsAdapter
                observeProjectList()
                loadProjects()
            }
        }

    /**
     * adapter describing list of project available to open
     */
    private val projectsAdapter: ProjectsRecyclerAdapter by lazy {
        // Starts with an empty list; its contents change only through updateData in
        // observeProjectList.
        ProjectsRecyclerAdapter(emptyList(), null, this, null, ProjectsRecyclerAdapter.STYLE_ADVANCED_MENU)
    }

    override fun itemClick(item: Project) {
        actionListener?.invoke(OpenProject(item))
    }

    private fun observeProjectList(){
        // Each emitted list replaces the adapter's data as a whole.
        viewModel.projectsLiveData.observeByLambda(configuration.viewLifecycleOwner){ list ->
            projectsAdapter.updateData(list)
        }
    }

    private fun loadProjects(){
        viewModel.loadProjects()
    }
}
