package com.qualera.tully.redesign.ui.fragment.studio

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.R
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.approach.view.custom.ToolbarView
import com.qualera.tully.approach.view.custom.VolumeSeekBarView
import com.qualera.tully.approach.view.custom.nestTopWithinViewPoint
import com.qualera.tully.redesign.Studio.CallBacks.ChangeBeatCallback
import com.qualera.tully.redesign.Studio.CallBacks.UserOutOfStorageCallback
import com.qualera.tully.redesign.common.controllerConfig
import com.qualera.tully.redesign.controller.studio.MainStudioViewController
import com.qualera.tully.redesign.controller.studio.players.AudioCastType
import com.qualera.tully.redesign.controller.studio.players.KeyboardToggle
import com.qualera.tully.redesign.controller.studio.players.LoadAudio
import com.qualera.tully.redesign.controller.studio.players.OpenStudio
import com.qualera.tully.redesign.controller.studio.players.RecordIndicationToggle
import com.qualera.tully.redesign.controller.studio.players.RequestPermission
import com.qualera.tully.redesign.controller.studio.players.ShowBottomSheet
import com.qualera.tully.redesign.controller.studio.players.ShowDeletingRecordingDialog
import com.qualera.tully.redesign.controller.studio.players.ShowDialogFragment
import com.qualera.tully.redesign.controller.studio.players.StopProjectAudio
import com.qualera.tully.redesign.controller.studio.players.VolumeToggle
import com.qualera.tully.redesign.dialogs.bottom_sheet.LoadingBeatBottomSheet
import com.qualera.tully.redesign.dialogs.bottom_sheet.RenameBottomSheet
import com.qualera.tully.redesign.listeners.AudioCastCallBack
import com.qualera.tully.redesign.listeners.BeatUploadListener
import com.qualera.tully.redesign.listeners.ImportAudioListener
import com.qualera.tully.redesign.listeners.NewProjectCallback
import com.qualera.tully.redesign.listeners.OpenProjectCallback
import com.qualera.tully.redesign.ui.fragment.project_menu.ProjectMenuFragment
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel
import com.reactlibrary.DriveModule
import com.reactlibrary.interfaces.UpdateLyricsCallback
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The main studio screen: lyrics editor and beat player for a project, or a blank session (no
 * project, optionally with a beat to start from). Hosts MainStudioViewController and shows what it asks for.
 */
class MainStudioFragment : Fragment(), UpdateLyricsCallback, AudioCastCallBack,
    NewProjectCallback, OpenProjectCallback, ChangeBeatCallback, BeatUploadListener, UserOutOfStorageCallback,
    ImportAudioListener, RenameBottomSheet.OnRenameListener {

    /**
     * Scoped to the fragment rather than its view, so the project survives view recreation.
     */
    private val viewModel by viewModel<MainStudioViewModel>()
    private var volumeSeekBarView: VolumeSeekBarView? = null
    private var toolbar: ToolbarView? = null

    /**
     * Built anew for each view (onViewCreated): its controllers follow that view's lifecycle and end with it, so
     * the view recreated on return from the tracks studio gets live ones, with the view model's latest project.
     */
    lateinit var controller: MainStudioViewController

    /**
     * The view model's project wins over the argument, so a project made or renamed here is kept
     * when the view is recreated. The beat always comes from the arguments.
     */
    private fun createController() =
        MainStudioViewController(
            controllerConfig, viewModel,
            viewModel.projectLiveData.value?.first ?: arguments?.getSerializable(KEY_PROJECT) as Project?,
            arguments?.getSerializable(KEY_AUDIO) as BeatAudio?
        ) {
            // Actions with no branch here are ignored. Dialogs and sheets get this fragment as
            // target so the callbacks it implements reach it, but the deleting dialog is shown
            // without one. OpenStudio with no project does nothing.
            when (it) {
                is RequestPermission -> requestPermissions(it.permissionList.toTypedArray(), it.requestCode)
                is ShowDialogFragment -> it.dialog.setTargetFragment(this).show(parentFragmentManager)
                is ShowBottomSheet -> it.bottomSheet.setTargetFragment(this).show(parentFragmentManager)
                is ShowDeletingRecordingDialog -> it.dialog.show(parentFragmentManager, it.dialog.tag)
                is VolumeToggle -> showVolume(it)
                is KeyboardToggle -> controller.showKeyboard()
                is OpenStudio -> controller.project?.let { showInstead(TracksStudioFragment.newInstance(it)) }
                is RecordIndicationToggle -> toolbar?.run {
                    // Recording alone shows the record indicator, and recording while playing
                    // shows the record-play one. Not recording hides both.
                    setRecordIndicatorVisibility(it.isRecording && !it.withPlaying)
                    setRecordPlayIndicatorVisibility(it.isRecording && it.withPlaying)
                }
                is LoadAudio -> LoadingBeatBottomSheet.newInstance().setTargetFragment(this).show(parentFragmentManager)
                is StopProjectAudio -> controller.pauseAudio()
            }
        }

    /** The studio on screen receives the lyrics the JS app pushes. */
    override fun onResume() {
        super.onResume()
        // Set again on each resume, so the studio back on screen gets the pushes after another
        // studio took them.
        DriveModule.setUpdateLyricsCallback(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_studio_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built before anything below reads it, since the menu, title and volume callbacks all use
        // controller.
        controller = createController()
        controller.rootView = view
        toolbar = view.findViewById<ToolbarView>(R.id.fsm_toolbar)?.apply {
            setBackListener { activity?.onBackPressed() }
            // This fragment is the opener, so the menu's new, open, change-beat and import choices
            // come back to it.
            activateMenu { ProjectMenuFragment.show(parentFragmentManager, controller.project, this@MainStudioFragment) }
            controller.project?.let { changeTitle(it.project_name) }
            titleClickListener { RenameBottomSheet.newInstance(it).setTargetFragment(this@MainStudioFragment).show(parentFragmentManager) }
        }
        // Observed with the view's lifecycle, so each recreated view registers once and the old
        // observer ends with the old view.
        viewModel.projectLiveData.observe(viewLifecycleOwner) { toolbar?.changeTitle(it.first.project_name) }
        volumeSeekBarView = view.findViewById<VolumeSeekBarView>(R.id.fsm_volume_seek)
        volumeSeekBarView?.onSeekChange { controller.setVolume(it) }
        // Reports keyboard visibility on each insets change. The insets are returned unconsumed,
        // so children still get them.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            viewModel.updateKeyboardEvent(insets.isVisible(WindowInsetsCompat.Type.ime()))
            insets
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Needs the view to exist, because controller is lateinit and set in onViewCreated.
        controller.permissionResult(requestCode, permissions, grantResults)
    }

    /** Another screen (the tracks studio, another studio) in this studio's place; back returns here. */
    private fun showInstead(fragment: Fragment) {
        // Replaces this fragment in its own container. It is on the back stack, so back returns to
        // this studio with a new view.
        parentFragmentManager.beginTransaction().replace(id, fragment).addToBackStack(null).commit()
    }

    /** The volume popup over the player's volume button, at the player's volume (a percentage). */
    private fun showVolume(action: VolumeToggle) {
        // Volume is a percentage, so 75 sets 0.75. A null volume leaves the bar where it was.
        action.volume?.let { volumeSeekBarView?.setVolume(it / 100f) }
        volumeSeekBarView?.nestTopWithinViewPoint(action.x, action.y)
        volumeSeekBarView?.show()
    }

    /** The title's rename sheet: renames the project, or creates it under that name in a blank studio. */
    override fun renameCallback(newValue: String?) {
        // A null name is ignored. The title changes at once instead of waiting for the live data.
        newValue?.let { controller.projectRename(it); toolbar?.changeTitle(it) }
    }

    /** The output the cast sheet picked. */
    override fun castAudioTo(type: AudioCastType) = controller.castAudioToType(type)

    /** The beat picked in the beat library becomes the project's beat. */
    override fun beatUpload(audioFile: BeatAudio) = controller.updateProjectAudio(audioFile)

    /** The beat library's import with the storage full: Yes asks the JS app to offer more storage. */
    override fun userOutOfStorageCallback() {
        AlertDialog.Builder(requireContext()).setTitle(R.string.storage_title).setMessage(R.string.storage_message)
            .setPositiveButton(R.string.yes) { _, _ -> ReactEventHelper.sendEventStorageUpgrade() }
            .setNegativeButton(R.string.no, null).setCancelable(false).show()
    }

    /** Lyrics the JS app pushes for the open project replace the editor's. */
    override fun updateOpenedProjectLyrics(lyrics: String) {
        // Pushes may come off the main thread. Without a view the controller belongs to a
        // destroyed view, so the lyrics are dropped.
        activity?.runOnUiThread { if (view != null) controller.showImportedLyrics(lyrics, "") }
    }

    /** The project menu's choices: a blank studio, another project's studio, a new beat for this one. */
    override fun createNewProject() = showInstead(newInstance(null))

    /**
     * isNeedToStopOpenProject is not read, and the other project's studio always replaces this
     * one.
     */
    override fun openProject(project: Project, isNeedToStopOpenProject: Boolean) = showInstead(newInstance(project))

    /** The menu's device pick: imported into the open project (or a new one). */
    override fun importRecordingToProject(data: Intent) = controller.importRecordingToCurrentProject(data)

    override fun changeBeat(audioFile: BeatAudio?) {
        // A null beat changes nothing.
        audioFile?.let { controller.updateProjectAudio(it) }
    }

    companion object {
        private const val KEY_PROJECT = "project"
        private const val KEY_AUDIO = "audio"

        /**
         * Both may be null. No project means a blank studio, and no audio means it starts without
         * a beat.
         */
        fun newInstance(project: Project?, audioFile: BeatAudio? = null) = MainStudioFragment().apply {
            arguments = Bundle().apply {
                putSerializable(KEY_PROJECT, project)
                putSerializable(KEY_AUDIO, audioFile)
            }
        }
    }
}
