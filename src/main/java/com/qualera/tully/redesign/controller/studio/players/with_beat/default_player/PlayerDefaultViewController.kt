/*
 * Drives the default beat player screen: it binds the player layout's views into its parent class,
 * then passes each file-load, playback, progress and looping event first to the parent and then to
 * an embedded play-container controller. While recording it swaps the play container for a
 * recording container and disables the rewind buttons. It watches the view model's project and
 * recordings streams to decide whether the studio and cast buttons are shown. initControls has to
 * run before setListeners and the update methods, because the lateinit buttons and both
 * containerView assignments are set there.
 */
package com.qualera.tully.redesign.controller.studio.players.with_beat.default_player

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.Utils.Utils
import com.qualera.tully.approach.utils.onClick
import com.qualera.tully.redesign.common.getMainBeatFile
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.common.visibility
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.controller.AudioStatus
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.recording.RecordingContainerViewController
import com.qualera.tully.redesign.controller.studio.players.FileLoadedBeat
import com.qualera.tully.redesign.controller.studio.players.FileLoadedRecording
import com.qualera.tully.redesign.controller.studio.players.OpenStudio
import com.qualera.tully.redesign.controller.studio.players.Rewind
import com.qualera.tully.redesign.controller.studio.players.with_beat.PlayerWithBeatViewController
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel

import java.io.File

class PlayerDefaultViewController(configuration: ControllerConfiguration,
                                val viewModel: MainStudioViewModel,
                                actionListener: (VCAction) -> Unit) : PlayerWithBeatViewController(configuration, viewModel, actionListener) {

    private lateinit var loopBtn: View
    private lateinit var keyboardBtn : View

    /**
     * Built lazily on first use in initControls, and shares this controller's configuration, view
     * model and action listener.
     */
    private val playContainerViewController by lazy {
        PlayContainerViewController(configuration, viewModel, actionListener)
    }

    /**
     * Nullable and always used with safe calls, so a layout without these buttons simply skips
     * them.
     */
    private var backwardButton: ImageView? = null
    private var forwardButton: ImageView? = null

    private val recordingContainerViewController by lazy {
        RecordingContainerViewController(configuration, viewModel)
    }
    /**
     * Last non-null project from projectLiveData; it stays null until the first one arrives, and
     * the studio button stays hidden while it is null.
     */
    private var project: Project? = null

    // A beat counts as available when its file is on disk or it can still be downloaded
    private fun isProjectBeatAvailable() = project?.beat != null && (project?.run {
        // A file already on disk is enough; otherwise the beat counts only if it has a download
        // URL.
        getMainBeatFile()?.exists()!! || beat?.downloadURL != null
    } ?: false)

    override fun initControls() {
        super.initControls()

        // If playerView is null, nothing is bound.
        playerView?.apply {

            val playContainer = findViewById<LinearLayout>(R.id.play_container_PD)
            playContainerViewController.containerView = playContainer

            val recordingContainer = findViewById<LinearLayout>(R.id.recording_container_PD)
            recordingContainerViewController.containerView = recordingContainer

            ivPlayBtn = findViewById(R.id.play_button_PD)
            sbTrackProgress = findViewById(R.id.track_progress_PD)
            ivVolumeBtn = findViewById(R.id.volume_button_PD)
            ivMuteBtn = findViewById(R.id.mute_button_PD)
            ivRepeatBtn = findViewById(R.id.repeat_button_PD)
            vRecordBtn = findViewById(R.id.record_button_PD)
            vRecordPlayBtn = findViewById(R.id.record_play_button_PD)

            backwardButton = findViewById(R.id.backward_button_PD)
            forwardButton = findViewById(R.id.forward_button_PD)

            // Rewind(false) steps backward and Rewind(true) steps forward.
            backwardButton?.onClick { actionListener?.invoke(Rewind(false)) }
            forwardButton?.onClick { actionListener?.invoke(Rewind(true)) }

            loopBtn = findViewById(R.id.loop_button_PD)
            studioBtn = findViewById(R.id.studio_button_PD)
            keyboardBtn = findViewById(R.id.keyboard_button_PD)
            audioCastButton = findViewById(R.id.cast_button_PD)
            playerButton = findViewById(R.id.player_button_PD)
        }
    }

    /**
     * In every forwarding override the parent runs first, so the play container sees state the
     * parent has already applied.
     */
    override fun fileLoaded(fileLoadedRecording: FileLoadedRecording) {
        super.fileLoaded(fileLoadedRecording)
        playContainerViewController.fileLoaded(fileLoadedRecording)
    }

    override fun fileLoaded(fileLoadedBeat: FileLoadedBeat) {
        super.fileLoaded(fileLoadedBeat)
        playContainerViewController.fileLoaded(fileLoadedBeat)
    }

    override fun updateByRecording(recording: Recording?) {
        super.updateByRecording(recording)

        // Fills in a missing local path from the expected recording file when it exists. This
        // writes onto the shared Recording object, so later updates skip the lookup.
        recording?.let {
            if (recording.localPath == null) {
                val recFile = recording.getRecordingFile()
                if (recFile.exists()) {
                    recording.localPath = recFile.absolutePath
                }
            }
            // A zero duration is measured from the file once and stored, so later updates reuse
            // it. An empty or missing path leaves the duration at 0.
            if (recording.duration.toInt() == 0 && recording.localPath != null && recording.localPath.isNotEmpty()) {
                recording.duration = Utils.getDuration(File(recording.localPath))
            }
        }

        // Null recordings are forwarded as well, so the play container can clear itself.
        playContainerViewController.updateByRecording(recording)
    }

    override fun updateByBeat(beatAudio: BeatAudio?) {
        super.updateByBeat(beatAudio)
        playContainerViewController.updateByBeat(beatAudio)
    }

    override fun updatePlayerUI(audioStatus: AudioStatus) {
        super.updatePlayerUI(audioStatus)
        playContainerViewController.updatePlayerUI(audioStatus)
    }

    override fun playerProgress(currentPosition: Int) {
        super.playerProgress(currentPosition)
        playContainerViewController.playerProgress(currentPosition)
    }

    override fun updateRecordingState(isRecording: Boolean, isRecordingWithPlay: Boolean) {
        super.updateRecordingState(isRecording, isRecordingWithPlay)
        // Rewind is blocked for the whole recording and enabled again when it stops.
        backwardButton?.isEnabled = !isRecording
        forwardButton?.isEnabled = !isRecording

        // Exactly one of the two containers is visible at a time.
        if (isRecording) {
            playContainerViewController.hide()
            recordingContainerViewController.show()
        } else {
            recordingContainerViewController.hide()
            playContainerViewController.show()
        }
    }

    override fun updateLooping(isLooping: Boolean) {
        super.updateLooping(isLooping)
        playContainerViewController.updateLooping(isLooping)
    }

    override fun setListeners() {
        super.setListeners()
        playContainerViewController.setListeners()

        studioBtn.setOnClickListener {
            actionListener?.invoke(OpenStudio)
        }
    }

    fun updateVolumeIndication(progress: Float) {
        // The volume button is activated only at exactly 0f; any other value clears it.
        ivVolumeBtn.isActivated = progress == 0f
    }

    /**
     * Unlike the other overrides, this one does not call the parent's observeVM.
     */
    override fun observeVM() {
        playContainerViewController.apply {
            observeVM()
        }
        viewModel.projectLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            // An emission without a project keeps the previously cached one.
            it.first?.let {
                this.project = it

                // Uses the current recordings value, counting 0 if none has arrived yet.
                organizeVisibilityForStudioBtn(isProjectBeatAvailable(), viewModel.recordingsLiveData.value?.size ?: 0)
            }
        }
        viewModel.recordingsLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            organizeVisibilityForStudioBtn(isProjectBeatAvailable(), it.size)
        }
    }

    private fun organizeVisibilityForStudioBtn(haveBeat: Boolean, recordsCount: Int) {
        // For example, a beat plus one recording gives 2, so studio and cast are shown. A beat
        // alone gives 1, so only cast is shown. No beat and no recordings give 0, so both are
        // hidden.
        val sumOfRecordsAndBeat = recordsCount + (if (haveBeat) 1 else 0)

        if (sumOfRecordsAndBeat > 1 && project != null) {
            studioBtn.show()
        } else {
            studioBtn.hide()
        }

        audioCastButton.visibility(sumOfRecordsAndBeat > 0)
    }

    fun updateKeyboardButtonDisableEvent(isNeedToShow: Boolean) {
        // true shows the keyboard button and false hides it.
        keyboardBtn.visibility(isNeedToShow)
    }

    /**
     * Both key and tonality calls only delegate to the play container.
     */
    fun setDefaultTonality() = playContainerViewController.setDefaultTonality()

    fun setKeyBpm(key: String?, bpm: Float?) {
        playContainerViewController.setKeyBpm(key, bpm)
    }

}
