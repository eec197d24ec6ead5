/*
 * Plays a project's beat and recordings together through a native mixing library and mirrors the
 * player's state into TracksStudioViewModel. mediaStart builds the track list, with the beat first
 * when present, and hands file paths, per-track effects and recordings to the native mixer. A
 * Handler then polls the native player every half second to publish progress and to handle repeat
 * or looping at the end. Volume, seek and loop-delta calls reach the native side only while the
 * status is not STOPPED. Track-list indices are mapped to native indices through nativeOrder, and
 * beatOffset shifts a track-list index into recordingList.
 */
package com.qualera.tully.redesign.controller.tracks

import android.media.AudioManager
import android.os.Handler
import com.qualera.tully.FirebaseDataModels.AudioEffects.AEffect
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.Utils.PreferenceUtil
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.redesign.common.getMainBeatFile
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.controller.AudioStatus
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.logs.TullyLogger
import com.qualera.tully.redesign.viewmodel.studio.TracksStudioViewModel
import java.util.ArrayList
import java.util.Collections
import kotlin.properties.Delegates

/**
 * Also the audio focus listener: mediaStart registers this instance when it requests focus, so
 * focus loss reaches onAudioFocusChange.
 */
class TracksAudioController constructor(configuration: ControllerConfiguration, private var project: Project, private val viewModel: TracksStudioViewModel
) : BaseController (configuration), AudioManager.OnAudioFocusChangeListener {
    companion object {
        /**
         * Milliseconds between two polls of the native player by progressRunnable.
         */
        private const val PROGRESS_UPDATE_DELAY = 500L
        /**
         * Used when audioManager is null or the device reports no output sample rate.
         */
        private const val DEFAULT_SAMPLE_RATE = 48000
        private const val DEFAULT_BUFFER_SIZE = 480
        /**
         * Name of the native library loaded in init; every external function below is resolved
         * from it.
         */
        private const val MIX_AUDIO_LIBRARY_NAME = "MixAudio"
        /**
         * Starting volume for newly created effect lists, the value restored by
         * resetAudioController, and the unmute fallback when no earlier volume was saved.
         */
        private const val DEFAULT_VOLUME = 50
    }

    /**
     * The callback runs on every assignment, including one that repeats the current value, so the
     * view model always hears the status.
     */
    var audioStatus: AudioStatus by Delegates.observable(AudioStatus.STOPPED) { _, _, new ->
        viewModel.updateAudioStatus(new)
    }
    /**
     * Holds the recordings in track-list order. Its index plus beatOffset is the matching index in
     * aEffectsList. setRecordings refills this same list object instead of replacing it.
     */
    var recordingList = mutableListOf<Recording>()
    /**
     * The tracks of the last built mix, in native order. It is null until the first mediaStart,
     * and seekMedia uses each element's position as its native index.
     */
    private var allRecordingList: MutableList<Recording>? = null

    private var isRepeatTrack = false
    /**
     * Master volume saved by muteAudioToggle before muting; 0 means nothing is saved.
     */
    private var previousVolume = 0
    private val sampleRate = audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toInt()?: DEFAULT_SAMPLE_RATE
    private val bufferSize = audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toInt()?: DEFAULT_BUFFER_SIZE
    var projectBeat: ProjectBeat? = null
    /**
     * The no-argument Handler posts to the looper of the thread that constructs the controller, so
     * progressRunnable runs there.
     */
    private val progressHandler = Handler()
    /**
     * When non-null, playback loops at the end, and entry i gives the loop start and end of
     * track-list index i.
     */
    private var loopProgressList: LoopProgressList? = null
    /**
     * Master volume; updateVolumeForAll writes it to every effect.
     */
    private var volumeProgress = DEFAULT_VOLUME
    private var isFirstInit = false
    /**
     * -1 before the first start. Otherwise it is the single track being played, or 0 after a
     * full-mix start.
     */
    private var currentTrackIndex = -1
    /**
     * Lazy so the Runnable can repost itself by name. Each run reads element 0 of the native
     * state, which is the position mediaCurrentPosition also reports, then publishes it after
     * deciding whether to keep polling.
     */
    private val progressRunnable: Runnable by lazy {
        Runnable {
            val progressList = getPlayerStateNative()
            val isEndReached = isEndReachedNative()
            val currentProgress = if (progressList.lastIndex >= 0) progressList[0] else 0.0

            if (isEndReached) {
                if (isRepeatTrack || loopProgressList != null) {
                    // When the end is reached with repeat on or a loop set, every track is seeked
                    // back to its dynamic delta start and polling continues; otherwise the player
                    // is stopped and released, and the poller stops by not reposting itself.
                    seekAllToDDSAndWake()
                    progressHandler.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY)
                } else {
                    mediaStop()
                }
            } else {
                progressHandler.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY)
            }
            viewModel.updateTrackProgress(currentProgress)
        }
    }
    /**
     * Read from the view model on every access, so a list replaced by initAEffectList is seen at
     * once. Index 0 is the beat when one is present.
     */
    private val aEffectsList: MutableList<AEffect>
        get() = viewModel.aEffectList
    /**
     * Position of native track 0. STOPPED gives 0 without calling native code, and PREPARING
     * throws.
     */
    val mediaCurrentPosition: Int
        get() = when (audioStatus) {
            AudioStatus.PLAYING, AudioStatus.PAUSED -> {
                getPlayerStateNative()[0].toInt()
            }
            AudioStatus.STOPPED -> {
                0
            }
            AudioStatus.PREPARING -> {
                throw RuntimeException("Status PREPARING not used")
            }
        }

    // Offset of the recordings in the track list: the beat, when present, takes index 0
    private val beatOffset: Int
        get() = if (projectBeat == null) 0 else 1

    // The native mixer's index of each track-list index, set when the whole mix is built; empty
    // otherwise, when the indices are the same
    private var nativeOrder: List<Int> = emptyList()

    /**
     * Falls back to the index itself when nativeOrder is empty or too short. Example: beat plus
     * recordings [A 10 s, B 30 s] gives allRecordingList [beat, B, A] and nativeOrder [0, 2, 1],
     * so nativeIndex(1) is 2.
     */
    private fun nativeIndex(index: Int): Int = nativeOrder.getOrElse(index) { index }

    init {
        // Must run before any external call. The beat is then resolved once, so projectBeat stays
        // null for the controller's lifetime if neither a local file nor a download URL exists.
        System.loadLibrary(MIX_AUDIO_LIBRARY_NAME)
        projectBeat = getBeatFromProject()
        observeVM()
    }

    private fun observeVM() {
        // A STOPPED status set from elsewhere releases the native player. mediaStop ignores the
        // call when the status is already STOPPED.
        viewModel.audiosStatusLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            if (it == AudioStatus.STOPPED){
                mediaStop()
            }
        }
    }

    /**
     * Keeps the beat only when its file is on disk or it has a download URL.
     */
    private fun getBeatFromProject(): ProjectBeat? = if (project.beat != null && isProjectBeatAvailable()) {
        project.beat
    } else {
        null
    }

    private fun isProjectBeatAvailable(): Boolean {
        return project.getMainBeatFile().exists() || project.beat?.downloadURL != null
    }

    override fun destroy() {
        super.destroy()
        // Releases the native player when the controller is destroyed.
        mediaStop()
    }

    override fun stopped() {
        super.stopped()
        TullyLogger.log(this, "controller stopped")
    }

    @Synchronized
    fun setRecordings(recordings: List<Recording>) {
        recordingList.clear()
        recordingList.addAll(recordings)
        setDynamicDeltasForBeatAndRecordings()
        if (viewModel.aEffectList.size != recordings.size + if (projectBeat != null) 1 else 0) {
            viewModel.initAEffectList((recordingList.size + if (projectBeat == null) 0 else 1), volumeProgress)
        }
    }

    /**
     * PLAYING pauses, PAUSED resumes the existing native mix, and STOPPED or PREPARING builds a
     * new full mix with mediaStart().
     */
    fun toggleMedia() {
        when (audioStatus) {
            AudioStatus.PLAYING -> {
                mediaPause()
            }
            AudioStatus.PAUSED -> {
                audioStatus = AudioStatus.PLAYING
                mediaResume()
            }
            AudioStatus.STOPPED, AudioStatus.PREPARING -> {
                audioStatus = AudioStatus.PLAYING
                mediaStart()
            }
            else -> {
                //NO_OP
            }
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Both transient and permanent focus loss pause playback, and regaining focus does not
        // resume it.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                mediaPause()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                mediaPause()
            }
        }
    }

    /**
     * Steps by the resource value and wraps to 0 at either edge. Example with a step of 5000 and a
     * duration of 60000: forward from 57000 gives 0 because 57000 >= 55000, and back from 3000
     * gives 0.
     */
    fun rewind(isForward: Boolean) {
        if (audioStatus == AudioStatus.PLAYING || ((audioStatus == AudioStatus.PAUSED) && (currentTrackIndex >= 0))) {
            getCurrentTrack(currentTrackIndex)?.let {
                val duration = it.duration
                val time = mediaCurrentPosition
                val rewindStepMillis = configuration.context.resources.getInteger(R.integer.rewind_step_millis)
                val newTime = if (isForward) {
                    if (time >= duration - rewindStepMillis) 0 else time + rewindStepMillis
                } else {
                    if (time <= rewindStepMillis) 0 else time - rewindStepMillis
                }
                seekMedia(newTime)
            }
        }
    }

    /**
     * Maps a track-list index to its track: the beat for 0 when present, otherwise the recording
     * at index - beatOffset. An out-of-range index gives null.
     */
    private fun getCurrentTrack(index: Int) : Recording? {
        return if (projectBeat != null && index == 0){
            projectBeat
        } else if (projectBeat != null){
            recordingList.getOrNull(index - 1)
        } else {
            recordingList.getOrNull(index)
        }
    }

    @Synchronized
    fun seekMedia(progress: Int) {
        TullyLogger.log(this, "progress before seek int: $progress")
        var percent: Double
        allRecordingList?.forEachIndexed { index, recording ->
            percent = when {
                progress >= recording.dynamicDeltaEnd -> {
                    1.0
                }
                progress <= recording.dynamicDeltaStart -> {
                    0.0
                }
                else -> {
                    (progress - recording.deltaStart).toDouble() / recording.duration
                }
            }
            if (percent in 0.0..1.0) {
                if (audioStatus != AudioStatus.STOPPED) {
                    seekMediaNative(percent,index,percent != 1.0)
                }
            }
        }
    }

    /**
     * The value is always stored in the effect so the next mediaStart uses it. It is sent to
     * native code only while a mix exists, through the index mapping.
     */
    fun updateVolume(index: Int, volumeProgressNew: Int) {
        val aEffect = aEffectsList[index]
        aEffect.progress = volumeProgressNew
        if (audioStatus != AudioStatus.STOPPED) {
            setAudioEffectNative(aEffect, nativeIndex(index))
        }
    }

    @Synchronized
    fun updateVolumeByList(volumeList: List<Int>, soloTrackPosition: Int) {
        aEffectsList.forEachIndexed{ index, aEffect ->
            aEffect.progress = volumeList[index]
            if (audioStatus != AudioStatus.STOPPED) {
                setAudioEffectNative(aEffect, nativeIndex(index))
            }
        }
    }

    @Synchronized
    fun updateVolumeForAll(volumeProgressNew: Int) {
        volumeProgress = volumeProgressNew
        viewModel.updateVolume(volumeProgressNew)
        aEffectsList.forEachIndexed { index, aEffect ->
            aEffect.progress = volumeProgressNew
            if (audioStatus != AudioStatus.STOPPED) {
                setAudioEffectNative(aEffect, nativeIndex(index))
            }
        }
    }

    fun isAllMute(): Boolean {
        // An empty effect list counts as not muted.
        return if (aEffectsList.isEmpty()) {
            false
        } else return aEffectsList.all { it.progress <= 0 }
    }

    @Synchronized
    fun muteAudioToggle() {
        if (volumeProgress != 0) {
            previousVolume = volumeProgress
            updateVolumeForAll(0)
        }  else {
            if (previousVolume == 0) previousVolume =  DEFAULT_VOLUME
            updateVolumeForAll(previousVolume)
            previousVolume = 0
        }
    }

    @Synchronized
    fun repeatToggle() {
        isRepeatTrack = !isRepeatTrack
        viewModel.updateRepeat(isRepeatTrack)
    }

    @Synchronized
    fun startOneTrack(notMutedPosition: Int) {
        mediaStart(notMutedPosition)
    }


    fun updatePlayerDragAndDrop(fromPosition: Int, toPosition: Int) {
        // Stops playback first but keeps the loop, so the new order takes effect at the next
        // mediaStart. After the swap, loop entries are renumbered to their new indices, and
        // out-of-range positions are caught and only logged.
        resetAudioController(false)
        try {
            // Adapter positions include the beat at 0, so they are shifted by beatOffset to get
            // recording indices, while the loop list is swapped with unshifted positions because
            // it also holds the beat's entry.
            Collections.swap(recordingList, fromPosition - beatOffset, toPosition - beatOffset)
            loopProgressList?.let { loopProgressList ->
                loopProgressList.progressList?.let { list ->
                    Collections.swap(list, fromPosition, toPosition)
                    list.forEachIndexed { i, item ->
                        item?.position = i
                    }
                    updateDynamicDeltas(loopProgressList)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @Synchronized
    fun resetAudioController(isNeedToResetLoop: Boolean = true) {
        if (isRepeatTrack) {
            repeatToggle()
        }
        if (isNeedToResetLoop) {
            loopProgressList = null
        }
        updateVolumeForAll(DEFAULT_VOLUME )
        viewModel.updateTrackProgress(0.0)
        mediaStop()
    }

    @Synchronized
    fun updateDynamicDeltas(loopProgressList: LoopProgressList) {
        this.loopProgressList = loopProgressList
        updateDeltasNative()
    }

    @Synchronized
    fun mediaPause() {
        if (audioStatus != AudioStatus.PAUSED && audioStatus != AudioStatus.STOPPED) {
            stopProgressHandler()
            onPlayPauseNative(false)
            audioStatus = AudioStatus.PAUSED
        }
    }

    @Synchronized
    fun mediaStop() {
        if (audioStatus != AudioStatus.STOPPED) {
            stopProgressHandler()
            playerReleaseNative()
            audioStatus = AudioStatus.STOPPED
        }
    }

    @Synchronized
    private fun setDynamicDeltasForBeatAndRecordings() {
        projectBeat?.let {
            it.deltaEnd = it.duration
            it.dynamicDeltaStart = getDynamicDeltaStart(0, 0)
            it.dynamicDeltaEnd = getDynamicDeltaEnd(0, projectBeat?.duration ?: 0)
        }

        recordingList.forEachIndexed { i, recording ->
            recording.deltaEnd = recording.duration
            if (projectBeat == null) {
                recording.deltaStart = 0
            }
            // Recording i is read from loop entry i + beatOffset because a present beat occupies
            // entry 0.
            recording.dynamicDeltaStart = getDynamicDeltaStart(i + beatOffset, recording.dynamicDeltaStart)
            recording.dynamicDeltaEnd = getDynamicDeltaEnd(i + beatOffset, recording.duration)
        }
    }

    @Synchronized
    fun updateRecordingDeltas(recordingList: ArrayList<Recording>) {
        if (loopProgressList != null) {
            loopProgressList?.progressList?.let { seekDeltas ->
                if (recordingList.size == seekDeltas.size) {
                    seekDeltas.forEachIndexed { i, seekDelta ->
                        recordingList[i].dynamicDeltaStart = seekDelta?.startLoopTime ?: recordingList[i].deltaStart
                        recordingList[i].dynamicDeltaEnd = seekDelta?.endLoopTime ?: recordingList[i].deltaEnd
                    }
                }
            }
        } else {
            recordingList.forEach {
                it.dynamicDeltaStart = it.deltaStart
                it.dynamicDeltaEnd = it.deltaEnd
            }
        }
        if (aEffectsList.isNotEmpty() && recordingList.size == aEffectsList.size) {
            aEffectsList.forEachIndexed { index, aEffect ->
                recordingList[index].audioAEffect[0]?.progress = aEffect.progress
            }
        }
    }

    @Synchronized
    private fun mediaStart(notMutedPosition: Int = -1) {
        // Asking again for the single track already selected resumes it instead of rebuilding the
        // native mixer, unless the mixer was stopped and released.
        if (currentTrackIndex == notMutedPosition && notMutedPosition != -1 && audioStatus != AudioStatus.STOPPED) {
            mediaResume()
        } else {
            currentTrackIndex = if (notMutedPosition >= 0) {
                notMutedPosition
            } else {
                0
            }
            // Releases any previous native player before a new one is built.
            mediaStop()
            // Focus is requested on every new build with this controller as listener.
            audioManager?.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            val filePaths: MutableList<String> = mutableListOf()
            val aEffectsList: MutableList<AEffect> = mutableListOf()
            // Ensures there is one effect per track before this.aEffectsList is indexed below.
            updateEffectList()
            if (notMutedPosition == -1) {
                if (notMutedPosition != -1) {
                    this.aEffectsList.forEachIndexed { index, aEffect ->
                        if (index != notMutedPosition) aEffect.progress = 0
                    }
                }
                allRecordingList = mutableListOf()
                projectBeat?.let {
                    allRecordingList?.add(it)
                    filePaths.add(project.getMainBeatFile().absolutePath)
                }

                // Recordings are reordered so the longest comes first after the beat, which puts
                // it at native index 0 or 1. The effects are passed in the same order, and
                // nativeOrder maps the track-list index of later effect and loop updates.
                moveMaxDurationToTop(recordingList).forEach {
                    allRecordingList?.add(it)
                    filePaths.add(it.getRecordingFile().absolutePath)
                }
                val tracks = listOfNotNull(projectBeat) + recordingList
                // For each track in track-list order, nativeOrder stores its native position; the
                // effects are then picked in native order by their track-list index.
                nativeOrder = tracks.map { allRecordingList!!.indexOf(it) }
                allRecordingList!!.forEach { aEffectsList.add(this.aEffectsList[tracks.indexOf(it)]) }
            } else {
                // In single-track mode native indices are not remapped.
                nativeOrder = emptyList()
                if (beatOffset != 0 && notMutedPosition == 0) {
                    if (projectBeat != null) {
                        filePaths.add(project.getMainBeatFile().absolutePath)
                    }
                } else if (notMutedPosition - beatOffset != -1 && notMutedPosition - beatOffset < recordingList.size) {
                    filePaths.add(recordingList[notMutedPosition - beatOffset].getRecordingFile().absolutePath)
                }
                if (notMutedPosition < this.aEffectsList.size) {
                    aEffectsList.add(this.aEffectsList[notMutedPosition])
                }
                allRecordingList = mutableListOf()
                when {
                    beatOffset != 0 && notMutedPosition == 0 -> {
                        allRecordingList?.add(projectBeat!!)
                    }
                    notMutedPosition - beatOffset != -1 && notMutedPosition - beatOffset < recordingList.size -> {
                        allRecordingList?.add(recordingList[notMutedPosition - beatOffset])
                    }
                }
            }
            if (allRecordingList!!.size == aEffectsList.size && allRecordingList!!.size == filePaths.size) {
                // Latency offset in milliseconds from preferences, 0 when unset.
                val offset = PreferenceUtil.getPref(configuration.context).getInt("LATENCY_OFFSET_MS", 0)
                initMixServiceNative(sampleRate,bufferSize,filePaths.toTypedArray(),aEffectsList.toTypedArray(),allRecordingList!!.toTypedArray(),allRecordingList!!.size,offset)
                startProgressHandler()
                // A new mixer is built without loop points, so the current loop is pushed again.
                if (loopProgressList != null) {
                    updateDeltasNative()
                }
                audioStatus = AudioStatus.PLAYING
            }
        }
    }

    /**
     * The list is rebuilt at volumeProgress only when its size differs from the track count.
     */
    private fun updateEffectList() {
        if (recordingList.size + this.beatOffset != aEffectsList.size) {
            viewModel.initAEffectList(recordingList.size + this.beatOffset, volumeProgress)
        }
    }

    /**
     * A copy in track-list order, so changes to it do not reach the effects.
     */
    fun getVolumeList(): MutableList<Int> {
        return aEffectsList.map {
            it.progress
        }.toMutableList()
    }

    /**
     * Start times go with type 1 and end times with type 2. Each entry's position is a track-list
     * index mapped to its native index, and null entries are skipped.
     */
    private fun updateDeltasNative() {
        loopProgressList?.progressList?.let { seekDeltas ->
            seekDeltas.forEachIndexed { i, seekDelta ->
                seekDelta?.let { delta ->

                    setDeltaNative(delta.startLoopTime,1,nativeIndex(delta.position))
                    setDeltaNative(delta.endLoopTime,2,nativeIndex(delta.position))
                }
            }
        }
    }

    fun updateLoop(isActive: Boolean) {
        // Sends an analytics event on every call. Turning the loop on sets nothing here;
        // updateDynamicDeltas supplies the list.
        ReactEventHelper.sendEventAnalytics("Loop_Studio" , null)
        if (!isActive)
            loopProgressList = null
    }

    /**
     * Has no status guard. Polling restarts before the native resume.
     */
    private fun mediaResume() {
        startProgressHandler()
        onPlayPauseNative(true)
        audioStatus = AudioStatus.PLAYING
    }

    private fun startProgressHandler() {
        // post runs the poll on the next looper pass; the poll then reposts itself.
        progressHandler.post(progressRunnable)
    }

    private fun stopProgressHandler() {
        progressHandler.removeCallbacks(progressRunnable)
    }

    /**
     * Returns the start of the loop entry at loopPosition when it exists and is non-null,
     * otherwise the given default. Example: entries [null, (3000, 9000)] give 3000 for position 1
     * and the default for 0 or 2.
     */
    private fun getDynamicDeltaStart(loopPosition: Int, defaultDeltaStart: Long): Long {
        loopProgressList?.let {
            it.progressList?.let { progressList ->
                if (loopPosition < progressList.size) {
                    progressList[loopPosition]?.let {
                        if (loopPosition != progressList.size)
                            return it.startLoopTime
                    }
                }
            }
        }
        return defaultDeltaStart
    }

    /**
     * Same lookup as getDynamicDeltaStart, but returns the entry's end or the given default.
     */
    private fun getDynamicDeltaEnd(loopPosition: Int, defaultDuration: Long): Long {
        loopProgressList?.let {
            it.progressList?.let { progressList ->
                if (loopPosition < progressList.size) {
                    progressList[loopPosition]?.let {
                        return it.endLoopTime
                    }
                }
            }
        }
        return defaultDuration
    }

    /**
     * Returns a new list with the first longest recording moved to the front, leaving the input
     * unchanged. An empty input is returned as is.
     */
    fun moveMaxDurationToTop(recordingList: List<Recording>): List<Recording> {
        val maxRecoding = recordingList.maxByOrNull {
            it.duration
        }
        return maxRecoding?.let {
            recordingList.toMutableList().apply {
                remove(it)
                add(0, it)
            }
        } ?: recordingList
    }

    /**
     * Implemented in the MixAudio library; its arguments must keep this order and types. length is
     * the number of tracks, equal to each array's size.
     */
    private external fun initMixServiceNative(sampleRate: Int,
                                              bufferSize: Int,
                                              path: Array<String>,
                                              aEffects: Array<AEffect>,
                                              recordingsList: Array<Recording>,
                                              length: Int,
                                              latencyOffset : Int)

    private external fun onPlayPauseNative(isPlay: Boolean)
    private external fun seekAllToDDSAndWake()
    private external fun setDeltaNative(deltaTime: Long, deltaType: Int, arraypos: Int)
    private external fun seekMediaNative(sliderdelta: Double, arrayPosition: Int, toResume: Boolean = true)
    private external fun setAudioEffectNative(aEffect: AEffect,arrayPosition: Int)
    /**
     * Callers read only element 0, the position of native track 0.
     */
    private external fun getPlayerStateNative(arrayPosition: Int = 0): DoubleArray
    private external fun playerReleaseNative()
    private external fun isEndReachedNative(): Boolean
}
