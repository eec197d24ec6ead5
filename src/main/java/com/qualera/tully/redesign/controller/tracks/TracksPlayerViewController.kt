/*
 * Drives a multitrack studio player screen. It binds the transport buttons, seek bar and labels
 * once a container view is assigned, and forwards playback, volume, loop and beat changes to a
 * lazily built TracksAudioController. It toggles recording through a RecordingController. View
 * model live data feeds progress, play status, project and loop changes back into the UI. The
 * shared volume list uses slot 0 for the main beat when one exists, so recording indexes are
 * shifted by one. Starting a recording goes through a permission check, a state flip, a swap to
 * the recording panel, listener events, the recorder toggle and Bluetooth routing.
 */
package com.qualera.tully.redesign.controller.tracks

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.common.setOnClickListenerBlockedLong
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.common.trackRecordingEvents
import com.qualera.tully.redesign.controller.AudioStatus
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.recording.RecordingContainerViewController
import com.qualera.tully.redesign.controller.recording.RecordingController
import com.qualera.tully.redesign.controller.studio.players.LoadAudio
import com.qualera.tully.redesign.controller.studio.players.RecordIndicationToggle
import com.qualera.tully.redesign.controller.studio.players.RecordingFileCreated
import com.qualera.tully.redesign.controller.studio.players.VolumeToggle
import com.qualera.tully.redesign.dialogs.bottom_sheet.AudioCastBottomSheet
import com.qualera.tully.redesign.listeners.SimpleSeekBarChangeListener
import com.qualera.tully.redesign.viewmodel.studio.TracksStudioViewModel

/**
 * The project is a var because project live data replaces it. Actions from the menu and recording
 * sub-controllers are either handled here or passed up to actionListener.
 */
class TracksPlayerViewController (
        configuration: ControllerConfiguration,
        private var project: Project,
        private val viewModel: TracksStudioViewModel,
        actionListener: (VCAction) -> Unit) : BaseController(configuration, actionListener) {

    /**
     * All lateinit views are assigned in initViews when vPlayerContainer is set. Any method that
     * touches them before that throws UninitializedPropertyAccessException.
     */
    private lateinit var tvTrackCurrentProgress: TextView

    private lateinit var sbTrackProgress: SeekBar
    private lateinit var backwardBtn: ImageView
    private lateinit var forwardBtn: ImageView
    private lateinit var ivPlayBtn: ImageView
    private lateinit var ivRecordBtn: ImageView
    private lateinit var ivRecordPlayBtn: ImageView
    private lateinit var tvTrackEndTime: TextView
    private lateinit var beatBtn: ImageView
    private lateinit var createBtn: View
    private lateinit var audioCast: View
    private lateinit var vProgressContainer: View
    private lateinit var tvProjectName: TextView


    /**
     * Created eagerly but unusable until initViews gives it its container view.
     */
    private val recordingViewController = RecordingContainerViewController(configuration, viewModel)

    /**
     * Built on first access, and it receives the project object held at that moment. A later
     * reassignment of project in observeData does not reach it.
     */
    private val tracksAudioController by lazy {
        TracksAudioController(configuration, this.project, this.viewModel)
    }

    /**
     * A created recording file becomes a model, the local recording count is bumped so the held
     * project matches, and the list is reloaded for this project id. Any other recorder action is
     * passed up unchanged.
     */
    private val recordingController by lazy {
        RecordingController(configuration, viewModel) { action ->
            when(action) {
                is RecordingFileCreated -> {
                    this.viewModel.createRecordingModel(configuration.context.resources, this.project, action)
                    this.project.recordingCount = this.project.recordingCount.plus(1)
                    this.viewModel.loadRecordings(this.project.id)
                }
                else -> {
                    actionListener(action)
                }
            }
        }
    }

    /**
     * Volume, mute and repeat actions go straight to the audio controller. Loop and volume toggles
     * go up to the parent, and any other action is ignored.
     */
    private val tracksAudioMenuViewController: TracksAudioMenuViewController by lazy {
        TracksAudioMenuViewController(configuration, viewModel) { action ->
            when(action) {
                is VolumeProgress -> tracksAudioController.updateVolumeForAll(action.progress)
                is MuteToggle -> tracksAudioController.muteAudioToggle()
                is RepeatToggle -> tracksAudioController.repeatToggle()
                is LoopToggle, is VolumeToggle -> actionListener(action)
            }
        }
    }
    /**
     * Reading this or actualRecordingList forces creation of tracksAudioController.
     */
    val actualProjectBeat : ProjectBeat?
    get() {
        return tracksAudioController.projectBeat
    }
    val actualRecordingList : List<Recording>
    get() {
        return tracksAudioController.recordingList
    }
    /**
     * Stays null until startOneTrack or an effect update snapshots the controller's list.
     * updateVolume(list) only replaces it once it is non-null.
     */
    private var volumeProgressList: MutableList<Int>? = null

    /**
     * Holds the last non-null status from live data; updateTrackProgress uses it to ignore
     * progress while stopped.
     */
    private var audioStatus: AudioStatus? = null
    var isRecording = false
    private var isSingleTrackActive = false
    /**
     * Set by the record-play button while audio downloads. allFileLoaded then starts recording,
     * and cancelDownload or stopping a recording clears it.
     */
    private var isRecordingWithPlay = false
    /**
     * When true, project live data may overwrite the name label.
     */
    private var isProjectNameVisible = false
    private var selectedTrackPos = -1
    /**
     * Example: with a beat, volume slot 2 maps to recording 1; without a beat, slot 2 maps to
     * recording 2.
     */
    private val beatOffset : Int
    get() {
        return if(actualProjectBeat == null) 0 else 1;
    }

    /**
     * initViews must run before the label and end time are written, since those views are
     * lateinit. Assigning null only stores null.
     */
    var vPlayerContainer: View? = null
    set(value) {
        field = value
        value?.apply {
            initViews(this)
            tvProjectName.text = project.project_name
            tvTrackCurrentProgress.text = Utils.formatAudioTime(0)
            updateTrackEndTime()
            setListener()
            observeData()
        }
    }

    /**
     * Only the record permission code is handled. A grant goes straight into recordToggle, and a
     * denial or empty result shows a toast.
     */
    override fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.permissionResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_RECORD_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recordToggle()
            } else {
                Toast.makeText(configuration.context, R.string.permission_error_message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Without a beat, the end time uses the recordings-only maximum, which ignores deltaStart. The
     * bar is sized before the audio controller gets the list.
     */
    fun setRecordings(recordingList: List<Recording>) {
        updateTrackEndTime(recordingList, actualProjectBeat == null)
        tracksAudioController.setRecordings(recordingList)
    }

    fun toggleMedia() {
        tracksAudioController.toggleMedia()
    }

    /**
     * Completes the record-play flow started by the record-play button once downloads finish.
     */
    fun allFileLoaded() {
        if (isRecordingWithPlay) {
            recordWithPermission()
        }
    }

    fun cancelDownload() {
        isRecordingWithPlay = false
    }

    @Synchronized
    fun updateVolumeForAll(volumeProgress: Int) {
        tracksAudioController.updateVolumeForAll(volumeProgress)
    }

    /**
     * Handler() binds to the calling thread's looper, so the work runs later on that thread. The
     * stored slot and end time change only when the value differs, but the audio controller
     * receives every call, even while volumeProgressList is null.
     */
    @Synchronized
    fun updateVolume(position: Int, volumeProgress: Int) {
        Handler().post{
            volumeProgressList?.let {
                if (it[position] != volumeProgress) {
                    it[position] = volumeProgress
                    // The second argument makes the end time ignore the main beat while its slot 0
                    // is muted.
                    updateTrackEndTime(createSelectedRecordings(), actualProjectBeat != null && it[0] == 0)
                }
            }
            tracksAudioController.updateVolume(position, volumeProgress)
        }
    }

    /**
     * Maps the volume list to tracks that are currently audible (progress above 0). Index 0 is the
     * main beat when one exists, so recording indexes are shifted by beatOffset. Indexes past
     * the end of the recording list are dropped.
     */
    private fun createSelectedRecordings(): List<Recording> {
        val recordings: MutableList<Recording> = ArrayList()
        volumeProgressList?.forEachIndexed { i, progress ->
            if (progress > 0) {
                if (i == 0 && actualProjectBeat != null) {
                    recordings.add(actualProjectBeat!!)
                } else {
                    // Example with a beat: volumes [0, 50, 0, 80] add recordings 0 and 2.
                    val position = i - beatOffset
                    if (position < actualRecordingList.size) recordings.add(actualRecordingList[position])
                }
            }
        }
        return recordings
    }

    /**
     * The stored copy is refreshed only when a list already exists. The end time follows the solo
     * position (-1 for none), and the audio controller always receives the list.
     */
    fun updateVolume(volumeProgressList: List<Int>, soloTrackPosition : Int = -1) {
        if (this.volumeProgressList != null) {
            this.volumeProgressList = volumeProgressList.toMutableList()
            updateMainBar(soloTrackPosition)
        }
        tracksAudioController.updateVolumeByList(volumeProgressList, soloTrackPosition)
    }

    /**
     * -1 leaves solo mode and pauses. Any other position snapshots the volumes, sizes the bar to
     * that track and starts it alone.
     */
    fun startOneTrack(notMutedPosition : Int) {
        isSingleTrackActive = if (notMutedPosition == -1) false else true
        selectedTrackPos = notMutedPosition
        if(notMutedPosition != -1) {
            volumeProgressList = tracksAudioController.getVolumeList()
            updateMainBar(notMutedPosition)
            tracksAudioController.startOneTrack(notMutedPosition)
            return
        }
        mediaPause()
    }

    fun updateDynamicDeltas(loopProgressList: LoopProgressList) {
        tracksAudioController.updateDynamicDeltas(loopProgressList)
    }

    fun mediaPause() {
        tracksAudioController.mediaPause()
    }

    fun resetLoop() {
        tracksAudioMenuViewController.resetLoop()
    }

    fun isAllRecordinsAreMute() : Boolean {
        return tracksAudioController.isAllMute()
    }

    /**
     * Also hands the menu and recording sub-controllers their views; touching the menu controller
     * here triggers its lazy creation.
     */
    private fun initViews(root: View) {
        ivPlayBtn = root.findViewById(R.id.fst_play_btn)
        ivRecordBtn = root.findViewById(R.id.fst_record_btn)
        ivRecordPlayBtn = root.findViewById(R.id.fst_record_play_btn)
        backwardBtn = root.findViewById(R.id.fst_backward_btn)
        forwardBtn = root.findViewById(R.id.fst_forward_btn)
        sbTrackProgress = root.findViewById(R.id.fst_track_progress)
        beatBtn = root.findViewById(R.id.fst_beat_btn)
        tvTrackCurrentProgress = root.findViewById(R.id.fst_mixed_track_progress_time)
        tvTrackEndTime = root.findViewById(R.id.fst_mixed_track_end_time)
        tracksAudioMenuViewController.content = root.findViewById(R.id.fst_audio_content_view)
        recordingViewController.containerView = root.findViewById(R.id.fst_recording_container)
        vProgressContainer = root.findViewById(R.id.fst_audio_progress_container)
        tvProjectName = root.findViewById(R.id.fst_project_name)
        createBtn = root.findViewById(R.id.fst_create_btn)
        audioCast = root.findViewById(R.id.fst_cast_btn)
    }

    private fun setListener() {
        // The bar works in seconds because its max is duration / 1000, so the position is scaled
        // back to milliseconds: a drag to 75 seeks to 75000. Programmatic progress updates are
        // ignored.
        sbTrackProgress.setOnSeekBarChangeListener(object : SimpleSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)
                if (fromUser) {
                    tracksAudioController.seekMedia(progress * 1000)
                }
            }
        })
        // When stopped in solo mode, it leaves solo, resets the end time and restarts all tracks.
        // When stopped otherwise, the parent handles playback. When paused in solo mode, it
        // restarts all tracks without resetting the end time. Every other case toggles play and
        // pause.
        ivPlayBtn.setOnClickListener {
            if (tracksAudioController.audioStatus == AudioStatus.STOPPED) {
                if (isSingleTrackActive) {
                    actionListener?.invoke(StartFromFirst)
                    updateMainBar(-1)
                    tracksAudioController.startOneTrack(-1)
                    isSingleTrackActive = false
                } else {
                    actionListener?.invoke(PlayMediaClick)
                }
            } else if (tracksAudioController.audioStatus == AudioStatus.PAUSED && isSingleTrackActive) {
                actionListener?.invoke(StartFromFirst)
                tracksAudioController.startOneTrack(-1)
                isSingleTrackActive = false
            } else {
                toggleMedia()
            }
        }
        ivRecordBtn.setOnClickListenerBlockedLong {
            recordWithPermission()
        }
        // When not recording, it asks the parent to download audio, and allFileLoaded starts
        // recording afterwards. When already recording, this press stops it.
        ivRecordPlayBtn.setOnClickListenerBlockedLong {
            isRecordingWithPlay = true
            if (!isRecording) {
                actionListener?.invoke(DownloadAudios)
            } else {
                recordToggle()
            }
        }
        // rewind(false) steps back and rewind(true) steps forward.
        backwardBtn.setOnClickListener {
            tracksAudioController.rewind(false)
        }
        forwardBtn.setOnClickListener {
            tracksAudioController.rewind(true)
        }
        beatBtn.setOnClickListener {
            actionListener?.invoke(LoadAudio)
        }
        createBtn.setOnClickListener {
            actionListener?.invoke(BackAction)
        }
        audioCast.setOnClickListener{
            actionListener?.invoke(ShowBottomSheet(AudioCastBottomSheet.newInstance()))
        }
    }

    private fun observeData() {
        // The stored project is always replaced. The label is refreshed only while it shows the
        // project name, so a shown solo recording name is left as is.
        viewModel.projectLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            project = it
            if(isProjectNameVisible) {
                tvProjectName.text = it.project_name
            }
        }
        // Progress arrives in milliseconds.
        viewModel.trackProgressLiveData.observeByLambda(configuration.viewLifecycleOwner) { updateTrackProgress(it.toLong()) }
        viewModel.audiosStatusLiveData.observeByLambda(configuration.viewLifecycleOwner) { updateUI(it) }
        viewModel.loopingLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            tracksAudioController.updateLoop(it)

        }
        // Any effect change refreshes the volume snapshot from the audio controller.
        viewModel.effectLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            this.volumeProgressList = tracksAudioController.getVolumeList()
        }
    }

    @Synchronized
    private fun updateTrackProgress(progress: Long) {
        // Keeps the bar at the 0 that updateUI set on stop. Example: 83500 ms moves the bar to 83
        // and formats the label from the full value.
        if (audioStatus == AudioStatus.STOPPED) return
        sbTrackProgress.progress = (progress / 1000).toInt()
        tvTrackCurrentProgress.text = Utils.formatAudioTime(progress)

    }

    /**
     * With the defaults, the list is empty and the beat is not skipped, so the end time is the
     * beat duration, or 0 without a beat. Integer division truncates: 83999 ms gives a max of 83.
     */
    private fun updateTrackEndTime(recordingList: List<Recording> = emptyList(), isNeedToSkipMainBeat : Boolean = false ) {
        val duration = if(!isNeedToSkipMainBeat) calculateMaxDuration(recordingList) else calculateMaxDurationForRecording(recordingList)
        sbTrackProgress.max = (duration / 1000).toInt()
        tvTrackEndTime.text = Utils.formatAudioTime(duration)
    }

    @Synchronized
    private fun updateUI(audioStatus: AudioStatus?) {
        // A null status leaves the stored status unchanged and falls through to the empty else
        // branch.
        audioStatus?.apply {
            this@TracksPlayerViewController.audioStatus = this
        }
        when (audioStatus) {
            AudioStatus.PLAYING, AudioStatus.PREPARING -> {
                ivPlayBtn.isActivated = true
                updateTouchEventOfBar(false)
            }
            AudioStatus.PAUSED -> {
                ivPlayBtn.isActivated = false
                updateTouchEventOfBar(true)
            }
            AudioStatus.STOPPED -> {
                ivPlayBtn.isActivated = false
                updateTouchEventOfBar(true)
                sbTrackProgress.progress = 0
            }
            else -> {
            }
        }
    }

    private fun updateTouchEventOfBar(needToDisable: Boolean) {
        // Returning true consumes every touch, so dragging is blocked while paused or stopped and
        // allowed while playing or preparing.
        sbTrackProgress.setOnTouchListener { view: View?, motionEvent: MotionEvent? -> needToDisable }
    }

    @Synchronized
    private fun calculateMaxDuration(recordingList: List<Recording>): Long {
        val mainAudio = actualProjectBeat
        var maxDuration: Long = 0
        if (recordingList.isNotEmpty()) {
            val recording = recordingList.maxByOrNull {
                it.duration + it.deltaStart
            }
            if (recording != null) {
                val currentDuration = recording.duration + recording.deltaStart
                if (currentDuration > (mainAudio?.duration ?: 0)) {
                    maxDuration = currentDuration
                }
            }
        }
        if (maxDuration == 0L) {
            maxDuration = mainAudio?.duration ?: 0
        }
        return maxDuration
    }

    @Synchronized
    private fun calculateMaxDurationForRecording(recordingList: List<Recording>): Long {
        var maxDuration: Long = 0
        if (recordingList.isNotEmpty()) {
            val recording = recordingList.maxByOrNull {
                it.duration
            }
            if (recording != null) {
                val currentDuration = recording.duration
                if (currentDuration > maxDuration) {
                    maxDuration = currentDuration
                }
            }
        }
        return maxDuration
    }

    /**
     * Without the permission, the request result returns through permissionResult with
     * REQUEST_CODE_RECORD_PERMISSION.
     */
    private fun recordWithPermission() {
        if (checkPermission(Manifest.permission.RECORD_AUDIO)) {
            recordToggle()
        } else {
            requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_CODE_RECORD_PERMISSION)
        }
    }

    /**
     * Flips the recording state, then syncs buttons, panels, listener events, playback, the
     * recorder and Bluetooth routing in that order.
     */
    private fun recordToggle() {
        isRecording = !isRecording
        // Stopping a record-with-play session runs the play button's handler before the flag is
        // cleared.
        if (!isRecording && isRecordingWithPlay) {
            ivPlayBtn.performClick()
        }
        if (isRecording) {
            ReactEventHelper.sendEventAnalytics("Start_Recording_Studio", null)
            if (isRecordingWithPlay) {
                ReactEventHelper.sendEventAnalytics("Record_Play_Studio", null)
                ivRecordPlayBtn.isActivated = isRecording
                // Disables the other record button so that only the one that started recording
                // stays usable.
                updateEnabled(disabledView = ivRecordBtn, value = true)
            } else {
                ivRecordBtn.isActivated = isRecording
                updateEnabled(disabledView = ivRecordPlayBtn, value = true)
            }
        } else {
            ivRecordBtn.isActivated = isRecording
            ivRecordPlayBtn.isActivated = isRecording
            // Re-enables both record buttons; disabledView is ignored when value is false.
            updateEnabled(value = false)
            isRecordingWithPlay = false
        }
        // Transport controls stay disabled for the whole recording.
        ivPlayBtn.isEnabled = !isRecording
        backwardBtn.isEnabled = !isRecording
        forwardBtn.isEnabled = !isRecording
        if (isRecording) {
            vProgressContainer.hide()
            recordingViewController.show()
        } else {
            recordingViewController.hide()
            vProgressContainer.show()
        }
        // The parent receives both the plain recording state and the indication event carrying the
        // record-play flag.
        actionListener?.invoke(RecordingAction(isRecording))
        actionListener?.invoke(RecordIndicationToggle(isRecordingWithPlay, isRecording))
        if (isRecording) {
            project.trackRecordingEvents()
        }
        // Stops the mix and then runs the play button's handler, so playback starts through the
        // same path as a user press.
        if (isRecordingWithPlay) {
            tracksAudioController.mediaStop()
            ivPlayBtn.performClick()
        }
        // The start offset is the current media position only when the project has a beat and this
        // is not a record-with-play session; otherwise it is 0.
        recordingController.toggleRecording(isRecording,
                project.id, if (project.beat != null && !isRecordingWithPlay) tracksAudioController.mediaCurrentPosition
        else 0)
        // Routing follows the recorder's own state after the toggle, not isRecording.
        if (recordingController.isRecording) {
            checkAndConnectBlueTooth()
        } else {
            toggleAudioBluetooth(false)
        }
    }

    /**
     * true disables only the given view; false re-enables both record buttons.
     */
    private fun updateEnabled(disabledView: View? = null, value : Boolean) {
        if (value) {
            disabledView?.isEnabled = false
        } else {
            ivRecordBtn.isEnabled = true
            ivRecordPlayBtn.isEnabled = true
        }
    }


    private fun checkAndConnectBlueTooth() {
        // getDefaultAdapter returns null on devices without Bluetooth. Routing is switched on only
        // when the adapter is enabled and a headset or A2DP device is connected.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled && (bluetoothAdapter
                                .getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                                || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)) {
            toggleAudioBluetooth(true)
        }
    }

    private fun toggleAudioBluetooth(isActive: Boolean) {
        tracksAudioController.toggleBluetooth(isActive)
    }

    @Synchronized
    fun updatePlayerDragAndDrop(fromPosition: Int, toPosition: Int) {
        tracksAudioController.updatePlayerDragAndDrop(fromPosition, toPosition)
    }

    @Synchronized
    fun resetAudioController() {
        tracksAudioController.resetAudioController()
    }

    /**
     * A new beat is stretched to its full duration through both end deltas and marked as the main
     * track before the project and audio controller store it. A null beat makes the end time
     * recordings-only.
     */
    @Synchronized
    fun updateProjectBeat(action: UpdateProjectAudio) {
        action.projectBeat?.apply {
            deltaEnd = duration
            dynamicDeltaEnd = duration
            isMainChecked = true
        }
        project.beat = action.projectBeat
        tracksAudioController.projectBeat = action.projectBeat
        updateTrackEndTime(actualRecordingList, action.projectBeat == null)
    }

    @Synchronized
    fun showSoloRecordingData(recordingName : String?, hideRecordingName: Boolean) {
        this.isProjectNameVisible = hideRecordingName
        if(recordingName == null || hideRecordingName) {
            tvProjectName.text = this.project.project_name
        }else {
            tvProjectName.text = recordingName
        }
    }

    @Synchronized
    private fun updateMainBar(notMutedPosition: Int) {
        if(notMutedPosition == -1) {
            updateTrackEndTime()
            return
        } else if(notMutedPosition == 0 && actualProjectBeat != null) {
            updateTrackEndTime()
            return
        }
        val trackPos = notMutedPosition - beatOffset;
        val position = if (trackPos >= 0) trackPos else 0
        actualRecordingList.getOrNull(position)?.apply {
            val duration = this.deltaStart + this.duration
            sbTrackProgress.max = (duration / 1000).toInt()
            tvTrackEndTime.text = Utils.formatAudioTime(duration)
        }
    }

    @Synchronized
    fun updateRecordingDeltas(mergedRecordingListWithEffects: ArrayList<Recording>) {
        tracksAudioController.updateRecordingDeltas(mergedRecordingListWithEffects)
    }

    companion object {
        /**
         * Matched in permissionResult to tell the record permission request apart from others.
         */
        private const val REQUEST_CODE_RECORD_PERMISSION = 307
    }
}
