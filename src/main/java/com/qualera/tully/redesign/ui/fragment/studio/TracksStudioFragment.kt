/*
 * Runs the multitrack studio screen for one Project passed in the fragment arguments. The fragment
 * inflates the layout, sets up the toolbar and the volume slider, and hands studio work to a
 * TrackStudioViewController that is built lazily. Actions from that controller come back through a
 * callback, and the fragment turns them into dialogs, bottom sheets, permission requests, toolbar
 * changes or back navigation. A TracksStudioViewModel sends project updates that replace the held
 * project and refresh the title. Creating a mix, changing a beat and uploading a beat each check
 * storage first and show a blocking alert when the user is out of space.
 */
package com.qualera.tully.redesign.ui.fragment.studio

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.reactlibrary.DriveModule
import com.reactlibrary.interfaces.ProfileCallback
import com.reactlibrary.model.PatchUserModel
import com.reactlibrary.model.SuccessModel
import com.qualera.tully.FirebaseDataModels.AudioEffects.AEffect
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.Utils.AudioQualityUtils
import com.qualera.tully.Utils.Constants
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.Utils.StorageUtils
import com.qualera.tully.Utils.UserIdUtils
import com.qualera.tully.approach.view.custom.ToolbarView
import com.qualera.tully.approach.view.custom.VolumeSeekBarView
import com.qualera.tully.approach.view.custom.nestTopWithinViewPoint
import com.qualera.tully.redesign.Studio.CallBacks.ChangeBeatCallback
import com.qualera.tully.redesign.Studio.CallBacks.CreateMixCallback
import com.qualera.tully.redesign.Studio.CallBacks.UserOutOfStorageCallback
import com.qualera.tully.redesign.common.getFileFromDevice
import com.qualera.tully.redesign.common.getFileFromDeviceForBeat
import com.qualera.tully.redesign.common.controllerConfig
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.controller.studio.players.AudioCastType
import com.qualera.tully.redesign.controller.studio.players.RecordIndicationToggle
import com.qualera.tully.redesign.controller.studio.players.RequestPermission
import com.qualera.tully.redesign.controller.studio.players.LoadAudio
import com.qualera.tully.redesign.controller.studio.players.ShowDialogFragment
import com.qualera.tully.redesign.controller.studio.players.VolumeToggle
import com.qualera.tully.redesign.controller.tracks.BackAction
import com.qualera.tully.redesign.controller.tracks.RecordingAction
import com.qualera.tully.redesign.controller.tracks.ShowBottomSheet
import com.qualera.tully.redesign.controller.tracks.ShowConfirmationDialog
import com.qualera.tully.redesign.controller.tracks.ShowDialog
import com.qualera.tully.redesign.controller.tracks.TrackStudioViewController
import com.qualera.tully.redesign.conversion.Conversion
import com.qualera.tully.redesign.dialogs.bottom_sheet.LoadingBeatBottomSheet
import com.qualera.tully.redesign.dialogs.bottom_sheet.RenameBottomSheet
import com.qualera.tully.redesign.listeners.AudioCastCallBack
import com.qualera.tully.redesign.listeners.BeatUploadListener
import com.qualera.tully.redesign.listeners.CancelDownloadListener
import com.qualera.tully.redesign.listeners.CreateOnBackPressed
import com.qualera.tully.redesign.listeners.MixOutputCallback
import com.qualera.tully.redesign.listeners.UpgradeCallback
import com.qualera.tully.redesign.listeners.toolbar.ToolbarShowable
import com.qualera.tully.redesign.model.AudioModel
import com.qualera.tully.redesign.ui.fragment.AudioMixOutputFragment
import com.qualera.tully.redesign.ui.fragment.multitrack_menu.MultiTrackMenu
import com.qualera.tully.redesign.viewmodel.studio.TracksStudioViewModel
import com.qualera.tully.services.download.AssetListService
import com.qualera.tully.services.download.AssetService
import org.koin.androidx.viewmodel.ext.android.viewModel

class TracksStudioFragment : Fragment(), ToolbarShowable,
    CancelDownloadListener, CreateOnBackPressed, CreateMixCallback,
    ChangeBeatCallback,
    RenameBottomSheet.OnRenameListener, UserOutOfStorageCallback,
    UpgradeCallback, AudioCastCallBack,
    MixOutputCallback,
    ProfileCallback,
    BeatUploadListener {

    /**
     * The title reads the lateinit project, so calling this before onCreate has assigned it throws
     * UninitializedPropertyAccessException.
     */
    override fun getToolbarTitle(): String = getProjectName()

    private fun getProjectName() = project.project_name

    /**
     * Assigned in onCreate from the arguments, then replaced on every emission from the view
     * model's project live data.
     */
    private lateinit var project: Project

    internal var toolbar: ToolbarView? = null
    private var volumeSeekBarView: VolumeSeekBarView? = null

    /**
     * Built on first access, which in the normal flow is the contentView assignment in
     * onViewCreated, so it receives the project instance held at that moment.
     */
    private val controller by lazy {
        TrackStudioViewController(
            controllerConfig, project, viewModel
        ) {
            // The when is used as a statement with no else branch, so any action type not listed
            // here is ignored.
            when (it) {
                is ShowDialog -> {
                    it.dialog.setTargetFragment(this).show(parentFragmentManager)
                }
                is ShowDialogFragment -> {
                    it.dialog.setTargetFragment(this).show(parentFragmentManager)
                }
                is ShowBottomSheet -> {
                    it.bottomSheet.setTargetFragment(this).show(parentFragmentManager)
                }
                is RequestPermission -> {
                    // The request code comes from the action itself, so
                    // controller.permissionResult can match the answer to the request that asked
                    // for it.
                    activity?.requestPermissions(it.permissionList.toTypedArray(), it.requestCode)
                }
                is RecordingAction -> {
                    // While recording, the toolbar action buttons are hidden; when recording
                    // stops, initAdvanceMenu activates the menu button again.
                    if (it.isRecording) {
                        toolbar?.hideActionButtons()
                    } else {
                        initAdvanceMenu()
                    }
                }
                is BackAction -> {
                    parentFragmentManager.popBackStack()
                }
                is ShowConfirmationDialog -> {
                    it.dialog.show(parentFragmentManager, it.dialog.tag)
                }
                is LoadAudio -> {
                    openLoadAudioDialog()
                }
                is RecordIndicationToggle -> {
                    toggleRecordIndication(it)
                }
                is VolumeToggle -> {
                    showVolume(it)
                }
            }
        }
    }

    internal fun showVolume(action: VolumeToggle) {
        // The action carries volume as a whole percentage, for example 75 becomes 0.75f on the
        // slider; when it is null the slider keeps its previous value.
        action.volume?.let {
            volumeSeekBarView?.setVolume(it.toFloat()/100)
        }
        // The slider is placed at the point given by the action before it is shown.
        volumeSeekBarView?.nestTopWithinViewPoint(action.x, action.y)
        volumeSeekBarView?.show()
    }

    internal fun toggleRecordIndication(action: RecordIndicationToggle) {
        // The two indicators never show together: recording alone shows the record indicator,
        // recording during playback shows the record-play indicator, and not recording hides both.
        toolbar?.setRecordIndicatorVisibility(action.isRecording && !action.withPlaying)
        toolbar?.setRecordPlayIndicatorVisibility(action.isRecording && action.withPlaying)
    }

    private val viewModel by viewModel<TracksStudioViewModel>()

    private lateinit var advancedMenu: MultiTrackMenu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null cast throws if the argument is missing, so the fragment must be created
        // through newInstance.
        project = arguments?.getSerializable(KEY_PROJECT) as Project
        // Registered here and removed in onDestroy, so profile callbacks only reach this fragment
        // during that span.
        DriveModule.setProfileCallback(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_studio_tracks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        controller.contentView = view

        // The observer is attached before the view model is told which project id to watch.
        observeProjectByVM()
        viewModel.observeProject(project.id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to the menu, which newInstance-style creation in initAdvanceMenu
        // targets at this fragment with request code 100.
        advancedMenu.onActivityResult(requestCode, resultCode, data)
    }

    override fun cancelDownloading() {
        // Cancels both the asset-list download service and the single-asset service.
        AssetListService.cancelDownload(requireContext())
        AssetService.serviceActionCancel(requireContext())
    }

    /**
     * Returns false for every back press; this fragment adds no back handling of its own.
     */
    override fun onBackPressed(): Boolean = false

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        controller.permissionResult(requestCode, permissions, grantResults)
    }

    override fun createMix() {
        if (StorageUtils.isUserOutOfStorage()) {
            showUpgradeFragment()
        } else {
            // The list holds only recordings whose first effect has non-zero progress, and the
            // next mix index comes from the current project.
            val mixes = getRecordingListWithEffect();
            val mixOutputFrag = AudioMixOutputFragment.newInstance(
                mixes, Constants.MULTITRACK_TYPE.WITH_BEAT, project.mixIndexNext, project
            )
            mixOutputFrag.setCallback(this)
            mixOutputFrag.show(parentFragmentManager, "AudioMixOutputFragment")
        }
    }

    private fun showUpgradeFragment() {
        // advancedMenu is lateinit and exists only after the menu button has been pressed, so it
        // is dismissed only if it was created and is showing; state loss is allowed so this also
        // works after state is saved.
        if (::advancedMenu.isInitialized && advancedMenu.isVisible) {
            advancedMenu.dismissAllowingStateLoss()
        }
        showStorageAlert()
    }

    override fun onSuccess(successModel: SuccessModel?) {
    }

    override fun planSelected(plan: String?) {
    }

    override fun changeBeat(audioFile: BeatAudio?) {
        if (StorageUtils.isUserOutOfStorage()) {
            showUpgradeFragment()
        } else {
            // A null beat is ignored.
            audioFile?.let { controller.changeProjectBeat(it) }
        }
    }

    override fun beatUpload(audioFile: BeatAudio) {
        if (StorageUtils.isUserOutOfStorage()) {
            // Unlike createMix and changeBeat, this path shows the alert without closing the
            // advanced menu.
            showStorageAlert()
        } else {
            val beatFile = context?.let {
                it.getFileFromDeviceForBeat(
                    audioFile
                )
            }
            // The upload stops with a toast only when there is no local file and the download URL
            // is null or empty; if either source exists, the controller receives the beat.
            if (beatFile == null || !beatFile.exists()) {
                if (audioFile.downloadURL == null || audioFile.downloadURL!!.isEmpty()) {
                    context?.let {
                        Toast.makeText(
                            it, it.getString(R.string.error_downloading_audio), Toast.LENGTH_LONG
                        ).show()
                    }
                    return
                }
            }
            controller.updateProjectAudio(audioFile)
        }
    }


    companion object {
        private const val KEY_PROJECT = "project"
        /**
         * The Project is stored as a Serializable under KEY_PROJECT and read back in onCreate.
         */
        fun newInstance(project: Project): TracksStudioFragment {
            val fragment = TracksStudioFragment()
            val args = Bundle()
            args.putSerializable(KEY_PROJECT, project)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Effects are merged with the current beat, each recording gets the path of its file on the
     * device (null when the file is absent), and deltas are updated on the full list before any
     * filtering.
     */
    private fun getRecordingListWithEffect(): ArrayList<Recording> {
        val recordingList = controller.getActualRecordingList()
        val list = viewModel.mergeEffectsWithRecordings(controller.getActualProjectBeat(), recordingList)
        for (recording in list) {
            val recordingFile = requireContext().getFileFromDevice(AudioModel.from(recording))
            recording.localPath = (recordingFile?.path)
        }
        controller.updateRecordingDeltas(list)
        // Drop recordings whose first effect has zero progress
        val it = list.iterator()
        while (it.hasNext()) {
            val recording = it.next()
            val effect = recording.audioAEffect[0] as AEffect
            if (effect.progress == 0) {
                it.remove()
            }
        }

        return list
    }

    internal fun initAdvanceMenu() {
        // The lambda runs each time the menu button is pressed, pausing playback and building a
        // fresh menu with the current project.
        toolbar?.activateMenu {
            controller.mediaPause()
            advancedMenu = MultiTrackMenu.newInstance(project)
            advancedMenu.setTargetFragment(this@TracksStudioFragment, 100)
            advancedMenu.setAllMute(controller.isAllRecordingMute())
            // Only the size is used here, but the call still refreshes local paths and deltas
            // through the controller.
            advancedMenu.sizeOfRecording(getRecordingListWithEffect().size)
            advancedMenu.show(parentFragmentManager, "MultiTrackMenu")
        }
    }

    override fun onDestroy() {
        DriveModule.removeProfileCallback(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Playback is paused when the view goes away, so audio does not keep playing after the
        // screen is left.
        controller.mediaPause()
    }

    override fun renameCallback(newValue: String?) {
        newValue?.let { controller.renameNewValue(it) }
    }

    private fun initViews(view: View) {
        toolbar = view.findViewById<ToolbarView>(R.id.toolbarTS)?.apply {
            setBackListener {
                // The back button goes through the activity's own back handling.
                activity?.onBackPressed()
            }
            setTitleVisibility(false)
        }

        initAdvanceMenu()

        volumeSeekBarView = view.findViewById<VolumeSeekBarView>(R.id.volume_seek_view)
        val volumeMax = resources.getInteger(R.integer.volume_seek_max_value)
        // The slider value is scaled by the integer maximum from resources, for example 0.5 with a
        // max of 100 gives 50.
        volumeSeekBarView?.onSeekChange { value: Float -> controller.setVolume((value * volumeMax).toInt()) }
    }

    private fun observeProjectByVM() {
        viewModel.projectLiveData.observeByLambda(viewLifecycleOwner) {
            // Later mixes and menus use this fresh project, including its mixIndexNext.
            project = it
            // The name is updated in both the layout text view and the toolbar title.
            this.requireView().findViewById<TextView>(R.id.fst_project_name).text = it.project_name

            toolbar?.changeTitle(it.project_name)
        }
    }

    override fun userOutOfStorageCallback() {
        showUpgradeFragment()
    }

    override fun castAudioTo(type: AudioCastType) {
        controller.castAudioToType(type)
    }

    internal fun openLoadAudioDialog() {
        LoadingBeatBottomSheet.newInstance().setTargetFragment(this)
            .show(parentFragmentManager)
    }

    override fun onMixDialogDismiss() {
        // Mixes are reloaded only if the menu was ever created.
        if (::advancedMenu.isInitialized) {
            advancedMenu.fetchMixes()
        }
    }

    override fun onProfile(userModel: PatchUserModel?) {
        // The profile's storage limits, audio settings and user id are pushed into the shared
        // helpers that the storage checks in this fragment read.
        val profile = Conversion.getProfileFromModel(userModel)
        StorageUtils.updateUserData(profile.max_storage, profile.used_storage)
        AudioQualityUtils.updateAudioQuality(profile.audioSettings)
        UserIdUtils.setUId(profile.id)
    }

    private fun showStorageAlert() {
        context?.let {
            val alertDialog = AlertDialog.Builder(it).apply {
                // Yes closes the whole activity and then sends the storage-upgrade event; No only
                // dismisses the dialog.
                setTitle(R.string.storage_title).setMessage(R.string.storage_message)
                    .setPositiveButton(R.string.yes) { dialog, id ->
                        dialog.dismiss()
                        activity?.finish()
                        ReactEventHelper.sendEventStorageUpgrade()
                    }
                    .setNegativeButton(R.string.no) { dialog, id -> dialog.dismiss() }
            }

            // The dialog is not cancelable, so the user has to choose one of the two buttons.
            alertDialog.setCancelable(false)
            alertDialog.show()
        }
    }
}
