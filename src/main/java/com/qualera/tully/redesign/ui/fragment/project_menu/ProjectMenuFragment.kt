/*
 * Shows a full-screen project menu whose logic lives in a ProjectMenuViewController, built lazily
 * from the project in the arguments and bound to the inflated view in onViewCreated. The
 * controller reports back through onAction, which turns each action into Android work: dismissing,
 * opening the system file picker or another app, asking for permissions, showing sheets targeted
 * at this dialog, and driving the TullyMediaController bar for a beat preview. Choices that leave
 * the menu dismiss it first and then hand the result to the opener. A file picked on the device
 * comes back through onActivityResult before it is forwarded.
 */
package com.qualera.tully.redesign.ui.fragment.project_menu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.R
import com.qualera.tully.redesign.Studio.CallBacks.ChangeBeatCallback
import com.qualera.tully.redesign.common.controllerConfig
import com.qualera.tully.redesign.common.createVM
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.project_menu.*
import com.qualera.tully.redesign.controller.studio.players.AudioCastType
import com.qualera.tully.redesign.listeners.AudioCastCallBack
import com.qualera.tully.redesign.listeners.ImportAudioListener
import com.qualera.tully.redesign.listeners.NewProjectCallback
import com.qualera.tully.redesign.listeners.OpenProjectCallback
import com.qualera.tully.redesign.ui.view.TullyMediaController
import com.qualera.tully.redesign.viewmodel.ProjectMenuViewModel

/**
 * The project menu dialog. What concerns the studio (a new or another project, the chosen beat,
 * the picked file) goes to the fragment that opened it, or else to the activity.
 */
class ProjectMenuFragment : DialogFragment(), AudioCastCallBack {

    /**
     * Built on first access, after show() has set the arguments; onAction is passed as the
     * controller's way of asking this dialog for work.
     */
    val controller by lazy {
        ProjectMenuViewController(
            controllerConfig, createVM(ProjectMenuViewModel::class.java),
            arguments?.getSerializable(KEY_PROJECT) as Project?, true, ::onAction
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title full-screen theme makes the menu cover the whole screen, not a floating
        // box.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_menu_project, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        controller.initVC(view)
    }

    /**
     * Tries the target fragment first, then the activity; if neither implements T the result is
     * null and the caller's safe call drops the action. For example, MainStudioFragment passes
     * itself to show(), so its NewProjectCallback is used instead of the activity's.
     */
    private inline fun <reified T> opener(): T? = targetFragment as? T ?: activity as? T

    private fun onAction(action: VCAction) {
        // Leaving actions use dismissAllowingStateLoss, so closing works even after state was
        // saved. The device import does not dismiss here: it waits for the picker's result. A
        // package with no launch intent starts nothing.
        when (action) {
            is Dismiss -> dismissAllowingStateLoss()
            is NewProject -> { dismissAllowingStateLoss(); opener<NewProjectCallback>()?.createNewProject() }
            is OpenProject -> { dismissAllowingStateLoss(); opener<OpenProjectCallback>()?.openProject(action.project) }
            is ChangeBeat -> { dismissAllowingStateLoss(); opener<ChangeBeatCallback>()?.changeBeat(action.beatAudio) }
            is ImportFromDeviceAction -> startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), IMPORT_REQUEST_CODE)
            is AppLaunchAction -> requireContext().packageManager.getLaunchIntentForPackage(action.appPackage)?.let { startActivity(it) }
            is RequestPermission -> requestPermissions(action.permissionList.toTypedArray(), action.requestCode)
            is ShowBottomSheet -> action.bottomSheet.setTargetFragment(this).show(parentFragmentManager)
            is SetAudioControlCallback -> player.setAudioControl(action.callback)
            is SetupAudio -> player.initFields(action.audio)
            is UpdateMaxAudioProgress -> player.run {
                // The bar takes the player's duration as its maximum and is shown before polling
                // starts; pausing or hiding releases the polling handler so progress stops
                // updating.
                updateMaxProgress(action.mediaPlayer.duration)
                showMediaController()
                startUpdatingProgress(action.mediaPlayer)
            }
            is PauseAudio -> player.run { pauseMusic(); releaseProgressHandler() }
            is ResumeAudio -> player.run { resumeMusic(); startUpdatingProgress(action.mediaPlayer) }
            is ClosePlayer, is HidePlayer -> player.run { releaseProgressHandler(); quickHideMediaController() }
            else -> {}
        }
    }

    /** The beat preview's player bar. */
    private val player get() = requireView().findViewById<TullyMediaController>(R.id.fmp_media_controller)

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a missing Intent leaves the menu open and forwards nothing.
        if (requestCode == IMPORT_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            dismissAllowingStateLoss()
            opener<ImportAudioListener>()?.importRecordingToProject(data)
        }
    }

    override fun castAudioTo(type: AudioCastType) = controller.castAudioToType(type)

    companion object {
        private const val KEY_PROJECT = "project"
        // Marks the picker's result in onActivityResult.
        private const val IMPORT_REQUEST_CODE = 300

        /** Shows the menu for the open project (null: none open); [opener] gets the studio's actions. */
        fun show(fragmentManager: FragmentManager, project: Project?, opener: Fragment? = null) =
            ProjectMenuFragment().apply {
                arguments = Bundle().apply { putSerializable(KEY_PROJECT, project) }
                // The target fragment is what opener() checks before the activity.
                @Suppress("DEPRECATION") opener?.let { setTargetFragment(it, 0) }
                show(fragmentManager, ProjectMenuFragment::class.java.name)
            }
    }
}
