/*
 * Drives the studio's track list: one row for the project beat when present, then one per
 * recording, each backed by a TrackPlayerState in a parallel list. View-model LiveData and public
 * calls such as updateRecordingData, updateProjectBeat and loopToggle change the recordings or
 * states. createRecordingItems then builds the TrackItems, and updateData posts them to the
 * adapter. Each TrackItem receives the same set of lambdas for volume, solo, single-track play,
 * loop deltas, delete, rename and selection, which report results through actionListener. The
 * beat-wave receiver is registered in start and unregistered in stopped, and destroy saves a
 * dragged order.
 */
package com.qualera.tully.redesign.controller.tracks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.qualera.tully.R
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.RealmModels.RecordingWaveData
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.Studio.Helper.ItemMoveCallback
import com.qualera.tully.redesign.adapter.recycler.decoration.TrackRecyclerItemDecoration
import com.qualera.tully.redesign.adapter.recycler.standart.SelectionRecyclerAdapter
import com.qualera.tully.redesign.common.getMainBeatFile
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.controller.AudioStatus
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.dialogs.ConfirmationDialog
import com.qualera.tully.redesign.dialogs.bottom_sheet.RenameBottomSheet
import com.qualera.tully.redesign.model.studio.TrackModel
import com.qualera.tully.redesign.ui.item.BaseItem
import com.qualera.tully.redesign.ui.item.studio.TrackItem
import com.qualera.tully.redesign.viewmodel.studio.TracksStudioViewModel
import com.qualera.tully.services.AudioAnalyzeService
import java.util.Collections
import org.json.JSONException

/**
 * Shows one row per track. Row 0 is the project beat when there is one, and the recordings follow
 * it. playerStateList is indexed by row, while recordingList is indexed by row minus beatOffset.
 */
class TrackListViewController(
    configuration: ControllerConfiguration,
    private val viewModel: TracksStudioViewModel,
    private var project: Project,
    private var projectBeat: ProjectBeat?,
    actionListener: (VCAction) -> Unit,
) : BaseController(configuration, actionListener), ItemMoveCallback.ItemTouchHelperContract {

    /**
     * Log tag used by every Log.e call in this class.
     */
    private val TAGG = "MIXER_TOPPER_TLVC"

    /**
     * Kotlin runs this block before the property initializers written below it, so the observers
     * are attached to configuration.viewLifecycleOwner while later fields are still being set up.
     */
    init {
        observeVM()
    }

    /**
     * Setting a non-null list adds a decoration and an ItemTouchHelper each time, so assigning it
     * again stacks another of each.
     */
    var tracksList: RecyclerView? = null
        set(value) {
            field = value
            value?.run {
                addItemDecoration(TrackRecyclerItemDecoration())
                adapter = trackAdapter
                projectBeat?.apply {
                    // A zero duration counts as unknown, so it is read from the project's main
                    // beat file.
                    if (duration == 0L) {
                        duration = Utils.getDuration(project.getMainBeatFile())
                    }
                }
                // Whether a beat exists is read once, here, so the callback keeps that value even
                // if a beat is added or deleted later.
                ItemTouchHelper(ItemMoveCallback(this@TrackListViewController)
                    .setFromNoBeat(projectBeat == null)).attachToRecyclerView(this)
            }
        }

    /**
     * Rebuilt by checkPlayerStateList, padded by updateRecordingData and shifted by
     * updateProjectBeat and deleteMainBeat; its size should equal beatOffset plus
     * recordingList.size.
     */
    private var playerStateList = mutableListOf<TrackPlayerState>()
    /**
     * selectedPosition of this adapter is a row index, with -1 meaning nothing is selected.
     */
    private val trackAdapter by lazy {
        SelectionRecyclerAdapter(emptyList(), 0, 0, true)
    }
    private val recordingList = arrayListOf<Recording>()
    /**
     * Recordings whose volume was set to zero; createRecordingItems mutes their rows again while
     * isRecordingChanged is true.
     */
    private var mutedRecordingList = arrayListOf<Recording>()

    // Rows shown before the first recording: the project beat occupies row 0 when present
    private val beatOffset
        get() = projectBeat?.let { 1 } ?: 0


    /**
     * Stays true until states are first built from a non-empty recording list; after that
     * checkPlayerStateList only resets them in place.
     */
    private var isNeedToCheckPlayerStateList = true
    /**
     * Set by deleteMainBeat so that the next updateRecordingData resets every state.
     */
    private var isForceReset = false
    /**
     * Makes destroy write the new sequence of each recording.
     */
    private var isRecordingMoved = false
    /**
     * Allows createRecordingItems to re-apply mutes; it is cleared there once the mutes are
     * applied.
     */
    private var isRecordingChanged = false

    // Reloads the beat waves once the analyzer reports that they are ready
    private val generateProjectBeatWaveReceiver: BroadcastReceiver by lazy {
        // Registered only between start and stopped.
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                viewModel.loadBeatWaves(projectBeat, false)
            }
        }
    }


    /**
     * A move onto the index equal to the dataset size is ignored. States and effects are swapped
     * by row, but recordings by row minus beatOffset: with a beat, moving row 2 to row 1 swaps
     * recordingList[1] and recordingList[0]. Selection is cleared, because the selected index no
     * longer names the same track.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        Log.e(TAGG, "onRowMoved")
        if (toPosition != trackAdapter.getDataset().size) {
            isRecordingMoved = true
            actionListener?.invoke(DragAndDropPlayerUpdate(toPosition, fromPosition))
            Collections.swap(recordingList, fromPosition - beatOffset, toPosition - beatOffset)
            Collections.swap(playerStateList, fromPosition, toPosition)
            viewModel.swapAEffectsWhileDragAndDrop(fromPosition, toPosition)
            trackAdapter.selectedPosition = -1
            updateData(createRecordingItems(recordingList, playerStateList))
        }
    }

    /**
     * Listens on the app-local broadcast bus for the beat waveform result sent after analysis.
     */
    override fun start() {
        super.start()
        LocalBroadcastManager.getInstance(configuration.context)
            .registerReceiver(
                generateProjectBeatWaveReceiver,
                IntentFilter("ACTION_PROJECT_AUDIO_WAVE_RESPONSE")
            )
    }

    /**
     * Pairs with start so the receiver is not left registered while stopped.
     */
    override fun stopped() {
        super.stopped()
        LocalBroadcastManager.getInstance(configuration.context)
            .unregisterReceiver(generateProjectBeatWaveReceiver)
    }

    /**
     * Only after a drag does this save the sequence. It is index plus one, so the main recording
     * keeps its own value but still takes up a slot: [main, a, b] gives a=2, b=3.
     */
    @Throws(JSONException::class)
    override fun destroy() {
        super.destroy()
        if (isRecordingMoved) {
            for (i in recordingList.indices) {
                if (!recordingList[i].isMainRecording) {
                    recordingList[i].sequence = i + 1;
                    ReactJSHelper().updateRecordingSequence(project, recordingList[i], false)
                }
            }
        }
    }

    /**
     * An empty list is ignored entirely. States are reset when there is no beat and the first
     * recording's id changed, when isForceReset is set, or when the count changed (which also
     * sends ResetAudio). Example: 3 recordings shown and 4 received gives ResetAudio and fresh
     * states.
     */
    @Synchronized
    fun updateRecordingData(recordingList: List<Recording>) {
        if (recordingList.isNotEmpty()) {
            var needResetStates =
                if (projectBeat == null && recordingList[0].id != this.recordingList.firstOrNull()?.id)
                    true else isForceReset
            isForceReset = false
            if (this.recordingList.size != recordingList.size) {
                actionListener?.invoke(ResetAudio)
                needResetStates = true
            }

            // The parameter shadows the property, so the labelled this selects the stored list to
            // refill.
            recordingList.apply {
                this@TrackListViewController.recordingList.apply {
                    clear()
                    addAll(recordingList)
                }
            }
            checkPlayerStateList(needResetStates)
            // Covers recordings added after the states were first built: a state is appended for
            // each new one.
            while (recordingList.size > playerStateList.size - beatOffset) {
                playerStateList.add(TrackPlayerState());
            }
            // After a reset the old selection and mute rows may point at other tracks, so
            // selection is cleared and mutes are re-applied on the next rebuild.
            if (needResetStates) {
                trackAdapter.selectedPosition = -1
                isRecordingChanged = true
            }
            Log.e(TAGG, "updateRecordingData")
            updateData(
                createRecordingItems(
                    recordingList, playerStateList
                )
            );
        }
    }

    /**
     * When no beat was shown before, a state is inserted at row 0 so every recording row moves
     * down one. The old beat waves are dropped, and a new waveform analysis is requested 200 ms
     * later when requestPermission() returns true. checkPlayerStateList(true) then resets every
     * state, or builds them if none were built yet.
     */
    fun updateProjectBeat(projectBeat: ProjectBeat) {
        if (beatOffset == 0) {
            playerStateList.add(0, TrackPlayerState());
        }
        this.projectBeat = projectBeat
        projectBeat?.apply {
            waveData = ByteArray(0)
            viewModel.removeBeatWaves()
            actionListener?.invoke(ResetAudio)
            actionListener?.invoke(UpdateProjectAudio(projectBeat))
            if (requestPermission()) {
                Handler().postDelayed({
                    AudioAnalyzeService.getProjectAudioWaveForm(
                        configuration.context,
                        projectBeat
                    )
                }, 200)
            }
            checkPlayerStateList(true)
            Log.e(TAGG, "updateProjectBeat")
            updateData(createRecordingItems(recordingList, playerStateList))
        }
    }

    /**
     * Reports whether any recording is held. A list emptied by deletion also reads as false.
     */
    fun isRecordingListInitialized(): Boolean {
        return recordingList.isNotEmpty()
    }

    /**
     * When every row loops, all loops are cleared; otherwise each non-looping row gets a loop from
     * its track's deltaStart to deltaStart plus duration, e.g. 500 and 3000 give 500..3500. Row 0
     * uses the beat when present. An empty state list counts as all looping.
     */
    fun loopToggle() {
        if (playerStateList.all { it.isLooping }) {
            viewModel.updateLooping(false)
            playerStateList.forEach { it.resetLoop() }
        } else {
            viewModel.updateLooping(true)
            playerStateList.forEachIndexed { i, it ->
                if (!it.isLooping) {
                    val recording = (projectBeat?.takeIf { i == 0 }
                        ?: recordingList[i - beatOffset])
                    it.toggleLoop(
                        i,
                        recording.deltaStart,
                        recording.deltaStart + recording.duration
                    )

                }
            }
        }
        Log.e(TAGG, "loopToggle")
        updateData(createRecordingItems(recordingList, playerStateList))
    }


    /**
     * The first call with recordings creates beatOffset plus recordingList.size fresh states.
     * Later calls, or calls while recordings are empty, keep the count and only replace each state
     * with a default one when needResetStates is true.
     */
    @Synchronized
    private fun checkPlayerStateList(needResetStates: Boolean = false) {
        if (recordingList.isNotEmpty() && isNeedToCheckPlayerStateList) {
            playerStateList.clear()
            if (projectBeat != null) {
                playerStateList.add(TrackPlayerState())
            }
            repeat(recordingList.size) {
                playerStateList.add(TrackPlayerState())
            }
            isNeedToCheckPlayerStateList = false
        } else {
            if (needResetStates) {
                val sizePlayerState = playerStateList.size
                playerStateList.clear()
                repeat(sizePlayerState) {
                    playerStateList.add(TrackPlayerState())
                }
            }
        }
    }

    /**
     * Every observer is bound to the view lifecycle, so updates stop when that owner is destroyed.
     */
    private fun observeVM() {
        viewModel.projectLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            project = it
        }
        viewModel.projectBeatWavesLiveData.observeByLambda(
            configuration.viewLifecycleOwner
        ) {
            // Invalid or missing wave data leaves the beat's current waves as they are, but the
            // rows are still rebuilt.
            if (it.first?.isValid() == true) {
                projectBeat?.waveData = it.first!!.waves
            }
            Log.e(TAGG, "getProjectBeatWavesLiveData")
            updateData(
                createRecordingItems(
                    recordingList, playerStateList
                )
            )
        }
        viewModel.recordingsWaveLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            // Recordings left in this list still have no stored waves and get analyzed
            val recordings = ArrayList(recordingList)
            // Example: recordings A, B, C and stored waves for A give A its waves and send B and C
            // to the analyzer. An empty result sends all recordings to analysis.
            if (it.size > 0) {
                it.forEach { recordingWave ->
                    recordings.firstOrNull { it1 -> recordingWave.recording_id == it1.id }
                        ?.let { it2 ->
                            recordings.remove(it2)
                        }
                }
                updateRecordingList(it.toList())
                updateDataByWaves()
            }
            if (recordings.size > 0) {
                AudioAnalyzeService.getRecordingWaveForm(configuration.context, recordings)
            }
        }
        // Progress is written into the existing state objects without a rebuild; the items built
        // earlier hold these same objects until a state is replaced.
        viewModel.trackProgressLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            updateDataByProgress(it.toFloat())
        }
        viewModel.audiosStatusLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            updateDataByIsPlaying(it == AudioStatus.PLAYING)
        }
    }

    @Synchronized
    private fun updateDataByProgress(progress: Float) {
        checkPlayerStateList()
        playerStateList.forEach {
            it.progress = progress
        }
    }

    /**
     * Every state is replaced by a new object carrying this volume and the other listed fields,
     * then the rows are rebuilt.
     */
    @Synchronized
    private fun updateDataByVolume(volume: Int) {
        checkPlayerStateList()
        val playerStateList = mutableListOf<TrackPlayerState>()
        this.playerStateList.forEachIndexed { index, state ->
            playerStateList.add(
                index, TrackPlayerState(
                    state.isPlaying, state.progress,
                    volume, state.previousVolume, state.isSolo, state.loopProgress,
                    state.isSingleTrackPlaying
                )
            )
        }
        this.playerStateList.apply {
            clear()
            addAll(playerStateList)
        }
        Log.e(TAGG, "updateDataByVolume")
        updateData(createRecordingItems(recordingList, playerStateList))
    }

    /**
     * With singleTrackPosition 2, only row 2 has isSingleTrackPlaying true and no row has
     * isAllFilePlaying; with -1 every row has both. Solo is always cleared.
     */
    @Synchronized
    private fun updateDataByIsPlaying(isPlaying: Boolean) {
        checkPlayerStateList()
        playerStateList.forEachIndexed { index, state ->
            // A new state object for each row, as in updateDataByVolume, so that the rebuilt
            // items differ from the shown ones and the list's diff redraws them.
            val trackPlayerState = state.copy().also { playerStateList[index] = it }
            trackPlayerState.isPlaying = isPlaying
            trackPlayerState.isSingleTrackPlaying = index == singleTrackPosition || singleTrackPosition == -1
            trackPlayerState.isAllFilePlaying = singleTrackPosition == -1
            trackPlayerState.isSolo = false
        }
        updateData(createRecordingItems(recordingList, playerStateList))
    }

    @Synchronized
    private fun updateDataByWaves() {
        checkPlayerStateList()
        Log.e(TAGG, "updateDataByWaves")
        updateData(
            createRecordingItems(
                recordingList, playerStateList
            )
        )
    }


    /**
     * Copies stored wave bytes onto the recording with the matching id; waves whose id matches no
     * recording are skipped.
     */
    private fun updateRecordingList(recordingWaves: List<RecordingWaveData>?) {
        if (recordingWaves.isNullOrEmpty()) return
        recordingWaves.forEach { recordingWave ->
            recordingList.firstOrNull { recordingWave.recording_id == it!!.id }
                ?.let { it2 ->
                    it2.waveData = recordingWave.waves
                }
        }
    }

    /**
     * Row playing alone, or -1 while the whole mix plays; set by playOneTrackFun and reset by
     * startFromFirst.
     */
    private var singleTrackPosition = -1

    /**
     * Negative rows are ignored. The row is converted to a recording index by subtracting one when
     * a beat exists. For the beat row that index is -1, the lookup throws and the catch leaves
     * mutedRecordingList unchanged. A recording is removed before being re-added, so it appears at
     * most once. No rebuild happens here.
     */
    private val updateVolumeFun: (Int, Int) -> Unit = { position: Int, volume: Int ->
        checkPlayerStateList()
        if (position >= 0) {
            playerStateList[position].volume = volume
            actionListener.invoke(VolumeProgress(position, volume))
            try {
                val reorderPosition = position - if (projectBeat != null) 1 else 0
                val recording = recordingList[reorderPosition]
                mutedRecordingList.remove(recording)
                if (volume == 0) {
                    isRecordingChanged = true
                    mutedRecordingList.add(recording)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Position -1 ends solo and gives every row this volume; otherwise other rows drop to 0 and
     * the chosen one gets it, e.g. position 1, volume 80, three rows gives [0, 80, 0]. Rows are
     * counted from the adapter's item count, which follows the last posted data.
     */
    private val updateSoloFun: (Int, Int) -> Unit = { position: Int, volume: Int ->
        val newPlayerList = mutableListOf<TrackPlayerState>()
        repeat(trackAdapter.itemCount) { index ->
            val oldItem = playerStateList[index]
            if (position != -1) {
                if (index != position) {
                    newPlayerList.add(
                        oldItem.copy(volume = 0, isSolo = false)
                    )
                } else {
                    newPlayerList.add(
                        oldItem.copy(volume = volume, isSolo = true)
                    )
                }
            } else {
                newPlayerList.add(
                    oldItem.copy(volume = volume, isSolo = false)
                )
            }
        }

        playerStateList.clear()
        playerStateList.addAll(newPlayerList)

        Log.e(TAGG, "updateSoloFun")
        updateData(createRecordingItems(recordingList, playerStateList))
        selectedRecording(position)

        actionListener.invoke(
            VolumeProgressList(playerStateList.map { it.volume }, position)
        )
    }

    /**
     * -1 only clears singleTrackPosition and reports it. Any other row is marked as the only one
     * playing, and rows without a state are skipped by getOrNull. Selection is then reported. No
     * rebuild happens here.
     */
    private val playOneTrackFun: (Int) -> Unit = {
        if (it != -1) {
            val newPlayerList = mutableListOf<TrackPlayerState>()
            repeat(trackAdapter.itemCount) { index ->
                val oldItem = playerStateList.getOrNull(index) ?: return@repeat
                if (index != it) {
                    newPlayerList.add(
                        oldItem.copy(
                            isSolo = false,
                            isSingleTrackPlaying = false,
                            isAllFilePlaying = false
                        )
                    )
                } else {
                    newPlayerList.add(
                        oldItem.copy(
                            isSolo = false,
                            isSingleTrackPlaying = true,
                            isAllFilePlaying = true
                        )
                    )
                }
            }
            playerStateList.clear()
            playerStateList.addAll(newPlayerList)
            selectedRecording(it)
        }
        singleTrackPosition = it
        actionListener.invoke(StartOneTrackAction(it))
    }


    /**
     * Positions of -1 or past the state list are ignored; otherwise the row's loop is updated and
     * every row's loop progress is reported.
     */
    private val updateDynamicDeltasFun: (Int, Long, Long) -> Unit = { pos, deltaStart, deltaEnd ->
        if (pos != -1 && pos < playerStateList.size) {
            playerStateList[pos].updateLoop(pos, deltaStart, deltaEnd)
            actionListener.invoke(LoopProgressList(playerStateList.map { it.loopProgress }))
        }
    }

    private val shareRecordingFun: (Int) -> Unit = { }

    /**
     * Negative rows are ignored. On confirmation, row 0 with a beat goes to deleteMainBeat. Any
     * other row removes its recording, deletes the asset and removes the state at that row.
     * Example: beat plus two recordings, deleting row 2 removes recordingList[1]; two tracks
     * remain, so ResetAudio is sent. Fewer than two tracks sends BackAction after 250 ms.
     */
    private val deleteRecordingFun: (Int) -> Unit = {
        if (it >= 0)
            actionListener.invoke(
                ShowConfirmationDialog(
                    ConfirmationDialog.newInstance(R.string.sure_delete_message_recording)
                        .setConfirmListener {
                            if (recordingList.isNotEmpty()) {
                                trackAdapter.selectedPosition = -1
                                actionListener.invoke(ShowSelectedRecording(null, hideRecordingName = true))
                                if (it != 0 || projectBeat == null) {
                                    val reorderPosition = it - if (projectBeat != null) 1 else 0
                                    if (reorderPosition in 0 until recordingList.size) {
                                        val recording =
                                            recordingList.removeAt(reorderPosition)
                                        ReactJSHelper().deleteAsset(recording.id)
                                        playerStateList.removeAt(it)
                                        if (recordingList.size + (if (projectBeat == null) 0 else 1) < 2) {
                                            Handler().apply {
                                                postDelayed({
                                                    actionListener.invoke(BackAction)
                                                }, 250)
                                            }
                                        } else {
                                            actionListener.invoke(ResetAudio)
                                        }
                                    }
                                } else {
                                    deleteMainBeat()
                                }
                            }
                        }
                ))
    }


    /**
     * Opens the rename sheet with the current name; the new name is applied later by
     * renameRecording to the adapter's selected row, not to this row.
     */
    private val renameFunction: (Int) -> Unit = {
        val recording = (if (it == 0 && projectBeat != null) projectBeat
        else recordingList[it - beatOffset])
        actionListener.invoke(ShowBottomSheet(RenameBottomSheet.newInstance(recording?.name)))
    }

    /**
     * The row argument is ignored; the name shown comes from the adapter's selectedPosition.
     */
    private val selectedRecording: (Int) -> Unit = {
        if (trackAdapter.selectedPosition != -1) {
            val recording = (if (trackAdapter.selectedPosition == 0 && projectBeat != null) projectBeat else
                recordingList[trackAdapter.selectedPosition - beatOffset])
            actionListener.invoke(ShowSelectedRecording(recording?.name))
        } else {
            actionListener.invoke(ShowSelectedRecording(null, hideRecordingName = true))
        }
    }

    /**
     * The beat row is first and takes playerStateList[0]; recording i takes state i plus
     * beatOffset. With no beat, the elvis branch sets every recording's deltaStart to 0. Any
     * exception, such as a state list shorter than the rows, is caught and the rows built so far
     * are returned.
     */
    @Synchronized
    private fun createRecordingItems(
        recordingList: List<Recording>,
        playerStateList: List<TrackPlayerState>
    ): List<BaseItem> {
        val recordings = arrayListOf<BaseItem>()
        try {
            projectBeat?.apply {
                recordings.add(
                    TrackItem(id, TrackModel.fromRecording(this, project.is_owner().not()),
                        playerStateList[0], updateVolumeFun, updateSoloFun,
                        playOneTrackFun, updateDynamicDeltasFun, shareRecordingFun, deleteRecordingFun,
                        renameFunction, selectedRecording)
                )
            } ?: recordingList.forEach { it.deltaStart = 0 }

            recordings.addAll(recordingList.mapIndexed { index, it ->
                TrackItem(
                    it.id, TrackModel.fromRecording(it),
                    playerStateList[index + beatOffset],
                    updateVolumeFun, updateSoloFun, playOneTrackFun, updateDynamicDeltasFun,
                    shareRecordingFun, deleteRecordingFun, renameFunction, selectedRecording
                )
            })
            if (trackAdapter.selectedPosition != -1) {
                recordings[trackAdapter.selectedPosition].isSelected = true
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Re-apply the mute of recordings whose volume was set to zero
        if (!mutedRecordingList.isNullOrEmpty() && isRecordingChanged) {
            mutedRecordingList.forEach { recording ->
                for (indexedItem in recordings.withIndex()) {
                    val track = (indexedItem.value as TrackItem)
                    if (recording.id == track.trackModel.id) {
                        track.trackPlayerState.setMute()
                        Handler().post {
                            actionListener?.invoke(VolumeProgress(indexedItem.index, 0))
                        }
                    }
                }
                isRecordingChanged = false
            }
        }
        return recordings
    }

    /**
     * Posted to the Handler of the calling thread, then the list scrolls back to the top after
     * each update.
     */
    private fun updateData(dataSet: List<BaseItem>) {
        Log.e(TAGG, "updateData")
        Handler().post {
            trackAdapter.updateData(dataSet)
            tracksList?.smoothScrollToPosition(0)
        }
    }


    /**
     * The beat branch saves the name and rebuilds the rows. The recording branch saves the name
     * and sends analytics but does not rebuild.
     */
    fun renameRecording(newValue: String?) {
        if (trackAdapter.selectedPosition == 0 && projectBeat != null) {
            projectBeat?.apply {
                name = newValue
                ReactJSHelper().updateRecordingName(project, this, true)
            }
            projectBeat?.apply {
                this.name = newValue
                Log.e(TAGG, "renameRecording")
                updateData(
                    createRecordingItems(
                        recordingList, playerStateList
                    )
                )
            }

        } else if (trackAdapter.selectedPosition > -1) {
            val recording = recordingList[trackAdapter.selectedPosition - beatOffset]
            ReactEventHelper.sendEventAnalytics("Rename_Recording", null)
            recording.name = newValue
            ReactJSHelper().updateRecordingName(project, recording, false)
        }
    }

    /**
     * Once the beat is cleared, the count is recordingList.size alone: fewer than two recordings
     * sends BackAction, otherwise ResetAudio. Removing state 0 moves each recording's state up one
     * row, and isForceReset makes the next updateRecordingData reset them all.
     */
    internal fun deleteMainBeat() {
        projectBeat?.run {
            if (id != null) {
                projectBeat?.id?.let { ReactJSHelper().deleteAsset(it) }
            }
            actionListener?.invoke(UpdateProjectAudio(null))
            this@TrackListViewController.projectBeat = null
            isForceReset = true
            playerStateList.removeAt(0)
            actionListener?.invoke(if (recordingList.size + (if (projectBeat == null) 0 else 1) < 2) BackAction else ResetAudio)
        }
    }

    /**
     * Marks every row as playing in whole-mix mode and ends single-track and solo; the rows are
     * not rebuilt here.
     */
    fun startFromFirst() {
        checkPlayerStateList()
        singleTrackPosition = -1
        // New state objects, as in updateDataByIsPlaying, so the shown rows keep their old state
        // and the next rebuild redraws them.
        playerStateList.forEachIndexed { index, state ->
            val it = state.copy().also { playerStateList[index] = it }
            it.isPlaying = true
            it.isSingleTrackPlaying = false
            it.isAllFilePlaying = true
            it.isSolo = false
        }
    }
}
