/*
 * Drives the player panel of the studio screen, showing track name, elapsed and remaining time,
 * waveform, loop range and key/BPM for either a recording or a beat. Callers feed tracks in
 * through the update and fileLoaded methods, which ask MainStudioViewModel to load waveform data.
 * The observers set up in observeVM then draw the returned waves, or start AudioAnalyzeService
 * when no valid data exists. Analyzer results come back as local broadcasts, are written onto the
 * current track, and trigger another wave load. User input leaves only as VCAction values sent
 * through actionListener, and containerView must be set before any other call because the views
 * are lateinit.
 */
package com.qualera.tully.redesign.controller.studio.players.with_beat.default_player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.qualera.tully.R
import com.qualera.tully.CustomView.CatRangeSeekbar
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.Utils.CatRangeBar
import com.qualera.tully.Utils.Utils
import com.qualera.tully.approach.view.custom.TonalityView
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.getMainBeatFile
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.controller.AudioStatus
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.players.FileLoadedBeat
import com.qualera.tully.redesign.controller.studio.players.FileLoadedRecording
import com.qualera.tully.redesign.controller.studio.players.KeyboardToggle
import com.qualera.tully.redesign.controller.studio.players.LoadAudio
import com.qualera.tully.redesign.controller.studio.players.LoopProgress
import com.qualera.tully.redesign.controller.studio.players.LoopToggle
import com.qualera.tully.redesign.controller.studio.players.PlayerProgress
import com.qualera.tully.redesign.controller.studio.players.ShowBottomSheet
import com.qualera.tully.redesign.dialogs.bottom_sheet.SelectAudioBottomSheet
import com.qualera.tully.redesign.logs.TullyLogger
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel
import com.qualera.tully.services.AudioAnalyzeService
import com.qualera.tully.wave.CatWaveView

import java.io.File

import kotlin.math.roundToInt

import org.json.JSONException

/**
 * Lifecycle is split: start registers the analyzer receiver and observes canAnalizeWaves, stopped
 * posts false to that flag, and destroy unregisters the receiver.
 */
class PlayContainerViewController(
    configuration: ControllerConfiguration,
    private val viewModel: MainStudioViewModel,
    actionListener : (VCAction) -> Unit
) : BaseController(configuration, actionListener) {

    private lateinit var audioWaveView: CatWaveView
    private lateinit var tvTrackName: TextView
    private lateinit var tvTrackTimeCurrent: TextView
    private lateinit var tvTrackDuration: TextView
    private lateinit var loopRangeSelector: CatRangeSeekbar
    private lateinit var keyboardBtn: View
    private lateinit var loopBtn: View
    private lateinit var addBeatBtn: View
    private var recording: Recording? = null
    private var beatAudio: BeatAudio? = null
    /**
     * Last waveform bytes handed to audioWaveView; the observers compare against it to skip
     * redrawing identical data, and analizeBeatWaves treats an empty array as not yet analyzed.
     */
    private var addedWaves: ByteArray = byteArrayOf()
    /**
     * Format string for the duration label; every later write to that label, except those in
     * updateByRecording, updateByBeat and the remove-beat observer, wraps the formatted time in
     * it.
     */
    private val recordingPlaceHolder: String = configuration.context.resources.getString(R.string.recording_duration_placeHolder)
    /**
     * False until the first range-change callback, so that first callback only updates the views
     * and LoopProgress is sent from the second one on; nothing resets it.
     */
    private var isLoopInit = false
    private var project : Project? = null
    private var tonalityView : TonalityView? = null

    /**
     * A loaded recording wins over beatAudio, and 0 is returned when neither is set, which
     * playerProgress guards against before dividing.
     */
    private val trackDuration: Long
        get() = if (recording != null) recording!!.duration else if (beatAudio != null) beatAudio!!.duration else 0

    // Applies the key and BPM reported by the analyzer to the current track and reloads its waves
    private val audioAnalyzeReceiver: BroadcastReceiver by lazy {
        object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Intents without a true status extra are ignored entirely.
                if (intent.getBooleanExtra("ARG_PARAM_STATUS",false)) {
                    when {
                        intent.action == "ACTION_PROJECT_AUDIO_WAVE_RESPONSE" ||
                                intent.action == "ACTION_ANALYZE_PROGRESS" -> {
                            // beatAudio takes precedence over the project beat; a missing BPM
                            // extra is stored as 0.
                            if (beatAudio != null) {
                                beatAudio?.key = intent.getStringExtra("INTENT_PARAM_KEY")
                                beatAudio?.bpm = intent.getFloatExtra("INTENT_PARAM_BPM",0.0f)
                                viewModel.loadBeatWave(beatAudio)
                            } else if (projectBeat != null) {
                                projectBeat?.key = intent.getStringExtra("INTENT_PARAM_KEY")
                                projectBeat?.bpm = intent.getFloatExtra("INTENT_PARAM_BPM",0.0f)
                                // The project beat is reloaded through the recording-wave path;
                                // a failure there is only printed.
                                try {
                                    viewModel.loadRecordingWave(projectBeat)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // Recording analysis results are dropped when no recording is currently
                        // loaded.
                        intent.action == "ACTION_PROJECT_RECORDINGS_AUDIO_WAVE_RESPONSE" -> {
                            if (recording != null) {
                                recording?.key = intent.getStringExtra("INTENT_PARAM_KEY")
                                recording?.bpm = intent.getFloatExtra("INTENT_PARAM_BPM",0.0f)
                                viewModel.loadRecordingWave(recording)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigning a view binds all controls through initControls; assigning null keeps the
     * previously bound views.
     */
    var containerView: View? = null
        set(value) {
            field = value
            value?.let {
                initControls(it)
            }
        }

    /**
     * Read from project on every access, so it follows the latest projectLiveData value and is
     * null while no project is set.
     */
    val projectBeat: ProjectBeat?
        get() = project?.beat

    /**
     * The observer runs analizeBeatWaves only on true values; stopped posts false so the flag must
     * be raised again after a restart.
     */
    override fun start() {
        super.start()
        registerAudioAnalyzeReceiver()
        TullyLogger.log(this,"controller start called")
        viewModel.canAnalizeWaves.observeByLambda(configuration.viewLifecycleOwner) {
            if (it) analizeBeatWaves()
        }
    }

    override fun stopped() {
        super.stopped()
        Log.e("ANALIZER_ISSUE" ,"stop")
        viewModel.canAnalizeWaves.postValue(false)
    }

    @Throws(JSONException::class)
    override fun destroy() {
        super.destroy()
        unRegisterAudioAnalyzeReceiver()
    }

    fun show() {
        containerView?.show()
    }

    fun hide() {
        containerView?.hide()
    }

    /**
     * Clears the drawn waves before loading the new recording, then after 500 ms on the main
     * thread fetches the beat wave, preferring beatAudio and falling back to the project beat.
     */
    fun fileLoaded(fileLoadedRecording: FileLoadedRecording) {
        stopLoop()
        recording = fileLoadedRecording.recording
        audioWaveView.setRawData(byteArrayOf())
        viewModel.loadRecordingWave(recording)
        Handler(Looper.getMainLooper()).postDelayed({
            if (beatAudio != null)
                viewModel.fetchBeatAudioWave(beatAudio!!)
            else if(projectBeat != null)
                viewModel.fetchProjectBeatWave(projectBeat!!)
        },500)
    }

    private fun stopLoop() {
        if (loopBtn.isActivated)
            actionListener?.invoke(LoopToggle)
    }

    /**
     * The loop is turned off first even when recording is null; with a recording, elapsed time
     * resets to 0 and its wave is requested.
     */
    fun updateByRecording(recording: Recording?) {
        this.stopLoop()
        recording?.let {
            tvTrackName.text = it.name
            this.recording = it
            updateCurrentPlayedTime(0)
            viewModel.loadRecordingWave(recording)
            tvTrackDuration.text = Utils.formatAudioTime(it.duration)
        }
    }

    /**
     * Unlike fileLoaded for recordings, no delayed beat fetch follows; only the beat wave is
     * requested.
     */
    fun fileLoaded(fileLoadedBeat: FileLoadedBeat) {
        stopLoop()
        beatAudio = fileLoadedBeat.beatAudio
        audioWaveView.setRawData(byteArrayOf())
        viewModel.loadBeatWave(beatAudio)
    }

    /**
     * Updates labels and stores the beat but, unlike updateByRecording, does not request the
     * waveform.
     */
    fun updateByBeat(beatAudio: BeatAudio?) {
        stopLoop()
        beatAudio?.let {
            tvTrackName.text = it.title
            updateCurrentPlayedTime(0)
            this.beatAudio = beatAudio
            tvTrackDuration.text = Utils.formatAudioTime(beatAudio.duration)
        }
    }

    /**
     * Needs the views bound via containerView, otherwise the lateinit fields throw.
     */
    fun setListeners() {

        tvTrackName.setOnClickListener {
            loadRecordingsAndShowSelectAudio()
        }

        // Only user drags are forwarded, so progress set by playerProgress is not echoed back to
        // the player.
        audioWaveView.setOnProgressChanged { progress, fromUser ->
            if (fromUser) updateTrackProgress(progress)
        }

        // Range values are percentages of trackDuration: with duration 200000, min 25 and max 75,
        // the current label shows 50000 and the duration label 150000, and a playhead outside
        // 25–75 snaps to 25.
        loopRangeSelector.setOnRangeSeekbarChangeListener { minValue, maxValue ->
            audioWaveView.setLoopProgress(minValue.toFloat(), maxValue.toFloat())
            if (minValue.toFloat() > audioWaveView.progress || maxValue.toFloat() < audioWaveView.progress) {
                audioWaveView.progress = minValue.toFloat()
            }
            if (isLoopInit)
                actionListener?.invoke(LoopProgress(minValue.toInt(), maxValue.toInt()))
            tvTrackTimeCurrent.text = Utils.formatAudioTime((trackDuration.toDouble() * (minValue.toDouble() / 100.0)).toLong())
            tvTrackDuration.text = String.format(recordingPlaceHolder, Utils.formatAudioTime((trackDuration * (maxValue.toDouble() / 100.0)).toLong()))
            isLoopInit = true
        }

        keyboardBtn.setOnClickListener {
            actionListener?.invoke(KeyboardToggle)
        }

        loopBtn.setOnClickListener {
            actionListener?.invoke(LoopToggle)
        }

        addBeatBtn.setOnClickListener {
            actionListener?.invoke(LoadAudio)
        }
    }

    /**
     * Only STOPPED changes the UI; other statuses leave progress and labels as they are.
     */
    fun updatePlayerUI(audioStatus: AudioStatus) {
        if (audioStatus == AudioStatus.STOPPED) {
            audioWaveView.progress = 0f
            updateCurrentPlayedTime(0)
        }
    }

    /**
     * Converts a player position to a wave percentage: position 30000 of a 120000 track gives 25f.
     */
    fun playerProgress(currentPosition: Int) {
        val currentProgress = if (trackDuration != 0L) ((currentPosition.toDouble() / trackDuration) * 100).toFloat() else 0f
        audioWaveView.progress = currentProgress
        updateCurrentPlayedTime(currentPosition.toLong())
    }

    fun observeVM() {
        viewModel.projectBeatWavesLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            // With no valid project beat wave, the beat's localPath is filled from the project's
            // main beat file when permission is granted; exceptions are only logged.
            if (!it.isValid || it.waves == null) {
                try {
                    if (requestPermission()) {
                        if (project?.beat?.localPath == null)
                            project?.beat?.localPath = project?.getMainBeatFile()?.absolutePath
                        projectBeat?.let { beat ->
                            beat.localPath?.let { path ->
                                File(path).exists()
                            }
                        }
                    }
                } catch (e: Exception) {
                    TullyLogger.log(this, "ProjectBeat cast exception")
                }
            } else {
                // Valid project beat waves are always redrawn and their key/BPM applied, without
                // the equality check the other observers use.
                addedWaves = it.waves
                try {
                    audioWaveView.setRawData(addedWaves)
                    setKeyBpm(it.keyBpm, it.valueBpm)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        viewModel.recordingWavesLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            if (!it.isValid || it.waves == null) {
                // A project beat held as the recording is not sent for recording analysis.
                if (recording is ProjectBeat) return@observeByLambda
                try {
                    if (requestPermission())
                        recording?.let {rec ->
                            AudioAnalyzeService.getRecordingWaveForm(configuration.context, arrayListOf(rec))
                        }
                } catch (e: Exception){
                    e.printStackTrace()
                }
            } else {
                it.waves?.let { waves ->
                    if (!addedWaves.contentEquals(waves)) {
                        addedWaves = it.waves
                        audioWaveView.setRawData(waves)
                    }
                }
            }
        }

        // Missing beat waves start analysis of beatAudio when permission is granted; new valid
        // waves are drawn and their key/BPM shown.
        viewModel.beatWaveLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            if (!it.isValid || it.waves == null) {
                if (requestPermission())
                    beatAudio?.let { beat ->
                        AudioAnalyzeService.getAudioWaveForm(configuration.context, beat)
                    }
            } else {
                if (!addedWaves.contentEquals(it.waves)) {
                    addedWaves = it.waves
                    audioWaveView.setRawData(it.waves)
                    setKeyBpm(it.keyBpm, it.valueBpm)
                }
            }
        }

        // Resets the labels to zero and clears the waveform when the beat is removed.
        viewModel.removeBeatWaveDataLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            if (it) {
                updateCurrentPlayedTime(0)
                tvTrackDuration.text = Utils.formatAudioTime(0)
                audioWaveView.setRawData(byteArrayOf())
            }
        }

        // Stores the project, fills a missing beat localPath from the main beat file, and hides
        // the add-beat button unless the project reports an owner; a null project counts as not
        // owned.
        viewModel.projectLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            this.project = it.first
            if (project?.beat != null) {
                if (project?.beat?.localPath == null)
                    project?.beat?.localPath = project?.getMainBeatFile()?.absolutePath
            }
            if (it.first?.is_owner() != true) {
                addBeatBtn.hide()
            } else {
                addBeatBtn.show()
            }
        }
    }

    /**
     * Acts only when the project beat has an existing local file; after 200 ms on the calling
     * thread's looper, if no waves are drawn or the BPM is still 0, it cancels any running
     * analysis and starts a project analysis of that beat.
     */
    private fun analizeBeatWaves() {
        Log.e("ANALIZER_ISSUE" ,"analize")
        project?.beat?.let { beat ->
            beat.localPath?.let { path ->
                if (File(path).exists()) {
                    Handler().postDelayed({
                        if (addedWaves.isEmpty() || beat.bpm == 0f) {
                            AudioAnalyzeService.cancelAnalyzeService(configuration.context)
                            AudioAnalyzeService.getProjectAudioWaveForm(configuration.context, beat)
                        }
                    }, 200)
                }
            }
        }
    }

    /**
     * Turning the loop on shows the range bar and immediately sends the current range; either way
     * progress resets to 0, and loopBtn's activated state becomes the flag that stopLoop and
     * updateCurrentPlayedTime read.
     */
    fun updateLooping(isLooping: Boolean) {
        audioWaveView.setLoop(isLooping)
        if (isLooping) {
            loopRangeSelector.show()
            audioWaveView.setLoopProgress(
                loopRangeSelector.selectedMinValue.toFloat(),
                loopRangeSelector.selectedMaxValue.toFloat()
            )
            actionListener?.invoke(
                LoopProgress(
                    loopRangeSelector.selectedMinValue.toInt(),
                    loopRangeSelector.selectedMaxValue.toFloat().toInt()
                )
            )
        } else {
            loopRangeSelector.hide()
        }
        audioWaveView.progress = 0f
        loopBtn.isActivated = isLooping
    }

    /**
     * Maps a wave percentage to a player position: 40 on a 200000 track gives 80000, which is sent
     * as PlayerProgress and shown as elapsed time.
     */
    private fun updateTrackProgress(progressValue: Float) {
        val time = (progressValue / 100 * trackDuration)
        actionListener?.invoke(PlayerProgress(time.toInt()))
        updateCurrentPlayedTime(time.toLong())
    }

    /**
     * The tonality view is looked up nullably, so the tonality methods do nothing when the layout
     * lacks it.
     */
    private fun initControls(root: View) {
        audioWaveView = root.findViewById(R.id.audio_wave_PD)
        tvTrackName = root.findViewById(R.id.track_name_PD)
        tonalityView = root.findViewById(R.id.tonality_view_PD)
        tvTrackTimeCurrent = root.findViewById(R.id.track_time_PD)
        tvTrackDuration = root.findViewById(R.id.track_duration_PD)
        loopRangeSelector = root.findViewById<CatRangeBar>(R.id.loop_range_PD)
        keyboardBtn = root.findViewById<ImageView>(R.id.keyboard_button_PD)
        loopBtn = root.findViewById<ImageView>(R.id.loop_button_PD)
        addBeatBtn = root.findViewById<ImageView>(R.id.btn_beat_PD)
    }

    /**
     * Only the two wave-response actions are registered here.
     */
    private fun registerAudioAnalyzeReceiver() {
        LocalBroadcastManager.getInstance(configuration.context).registerReceiver(audioAnalyzeReceiver, IntentFilter().apply {
            addAction("ACTION_PROJECT_AUDIO_WAVE_RESPONSE")
            addAction("ACTION_PROJECT_RECORDINGS_AUDIO_WAVE_RESPONSE")
        })
    }

    private fun unRegisterAudioAnalyzeReceiver() {
        LocalBroadcastManager.getInstance(configuration.context).unregisterReceiver(audioAnalyzeReceiver)
    }

    /**
     * While looping, the duration label shows the loop end: duration 180000 with max 50 gives
     * 90000. Otherwise it shows the remaining time, so 180000 minus position 60000 gives 120000.
     */
    private fun updateCurrentPlayedTime(currentPosition: Long) {
        tvTrackTimeCurrent.text = Utils.formatAudioTime(currentPosition)
        val time: Long = if (loopBtn.isActivated) {
            (trackDuration.toDouble() * (loopRangeSelector.selectedMaxValue.toDouble() / 100)).toLong()
        } else {
            trackDuration - currentPosition
        }
        tvTrackDuration.text = String.format(recordingPlaceHolder, Utils.formatAudioTime(time))
    }

    /**
     * A beat counts as available if the project's main beat file exists locally or the beat has a
     * download URL; without a project beat the result is false.
     */
    private fun isProjectBeatAvailable() :Boolean {
        project?.beat?.let {
            return project?.getMainBeatFile()?.exists()!! || it.downloadURL != null
        }
        return false
    }

    /**
     * With a project, the sheet lists a copy of the loaded recordings with the project beat
     * prepended and marked as main, and it opens only if that list is non-empty. Without a
     * project, the sheet always opens, and its list is empty because projectBeat derives from
     * project.
     */
    private fun loadRecordingsAndShowSelectAudio() {
        if (project != null)
        {
            var recordings: ArrayList<Recording> = (if (viewModel.recordingsLiveData.value != null) ArrayList(viewModel.recordingsLiveData.value!!) else ArrayList())
            if (isProjectBeatAvailable()) {
                projectBeat?.let {
                    it.isMainRecording = true
                    recordings.add(0, it)
                }
            }

            if (recordings.isNotEmpty()) {
                actionListener?.invoke(ShowBottomSheet(SelectAudioBottomSheet.newInstance(recordings)))
            }
        } else {
            var recordings: ArrayList<Recording> = arrayListOf()
            if (isProjectBeatAvailable()) {
                projectBeat?.let {
                    recordings.add(it)
                }
            }
                actionListener?.invoke(ShowBottomSheet(SelectAudioBottomSheet.newInstance(recordings)))
        }
    }


    /**
     * Returns null when no tonality view was bound.
     */
    fun setDefaultTonality(): Unit? = tonalityView?.setDefault()

    /**
     * Both values must be present; a BPM of 0 or less shows the key alone, and 119.6 is shown as
     * "120".
     */
    fun setKeyBpm(key: String?, bpm: Float?) {
        if (key != null && bpm != null) {
          tonalityView?.updateTonality(Pair(key, if (bpm > 0) bpm.roundToInt().toString() else null))
        }
    }

}
