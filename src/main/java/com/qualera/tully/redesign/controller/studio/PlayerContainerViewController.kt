/*
 * Hosts four player views in one container and switches between them by PlayerMode, which is
 * chosen from keyboard visibility, the project's beat, its recordings and whether an audio file
 * was loaded. Assigning playerContainerView runs the setup: a fresh PlayerState, a layout binding
 * for each player controller, a new RecordingController, and then LiveData observers for project,
 * recordings, keyboard and audio status. Actions from the player controllers return through
 * playerVCActionListener, which drives AudioController and RecordingController and forwards
 * everything else to the outer actionListener. PlayerState holds volume, repeat, loop and
 * recording flags, and is handed to a player controller when observers make it current. start and
 * stopped pair the registration of a local delete receiver with that of a system Bluetooth
 * receiver.
 */
package com.qualera.tully.redesign.controller.studio

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.qualera.tully.R
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.common.getMainBeatFile
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.common.trackRecordingEvents
import com.qualera.tully.redesign.controller.AudioController
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.recording.RecordingController
import com.qualera.tully.redesign.controller.studio.players.ActivatedTextColorAndSize
import com.qualera.tully.redesign.controller.studio.players.ActivatedTextStyleAction
import com.qualera.tully.redesign.controller.studio.players.BasePlayerViewController
import com.qualera.tully.redesign.controller.studio.players.CreateAction
import com.qualera.tully.redesign.controller.studio.players.CreateProject
import com.qualera.tully.redesign.controller.studio.players.FileLoadedBeat
import com.qualera.tully.redesign.controller.studio.players.FileLoadedRecording
import com.qualera.tully.redesign.controller.studio.players.IncreaseProjectRecordingCountWithoutInternet
import com.qualera.tully.redesign.controller.studio.players.LoopProgress
import com.qualera.tully.redesign.controller.studio.players.PlayerWithoutBeatViewController
import com.qualera.tully.redesign.controller.studio.players.LoopToggle
import com.qualera.tully.redesign.controller.studio.players.MuteUpdate
import com.qualera.tully.redesign.controller.studio.players.PlayerProgress
import com.qualera.tully.redesign.controller.studio.players.PlayerToggle
import com.qualera.tully.redesign.controller.studio.players.RecordUpdate
import com.qualera.tully.redesign.controller.studio.players.RecordUpdateWithPlay
import com.qualera.tully.redesign.controller.studio.players.RepeatUpdate
import com.qualera.tully.redesign.controller.studio.players.Rewind
import com.qualera.tully.redesign.controller.studio.players.RecordIndicationToggle
import com.qualera.tully.redesign.controller.studio.players.RecordingFileCreated
import com.qualera.tully.redesign.controller.studio.players.ResetKeyBpmData
import com.qualera.tully.redesign.controller.studio.players.StopProjectAudio
import com.qualera.tully.redesign.controller.studio.players.SwitchProjectAudioTo
import com.qualera.tully.redesign.controller.studio.players.TextStyleToggle
import com.qualera.tully.redesign.controller.studio.players.with_beat.PlayerWithKeyboardViewController
import com.qualera.tully.redesign.controller.studio.players.with_beat.TextStyleViewController
import com.qualera.tully.redesign.controller.studio.players.with_beat.default_player.PlayerDefaultViewController
import com.qualera.tully.redesign.model.AudioModel
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel

import java.io.File

// TODO why its base controller?
class PlayerContainerViewController(
    configuration: ControllerConfiguration,
    private var playerMode: PlayerMode,
    private val viewModel: MainStudioViewModel,
    private var project: Project?,
    actionListener: (VCAction) -> Unit,
) : BaseController(configuration, actionListener) {

    // --------------------------
    // region View
    // --------------------------

    var playerContainerView: View? = null
        set(value) {
            field = value

            // Order matters: playerState is lateinit and must exist before initPlayersVC hands it
            // to every player controller and before the audio observers write into it. Each
            // assignment runs this whole setup again, including registering the observers.
            initDefaultPlayerState()
            initPlayersVC(playerContainerView)
            observeProjectData()
            observeKeyboard()
            observeAudioControllerData()

            currentVC.show()
        }

    // endregion

    // --------------------------
    // region Data
    // --------------------------

    private lateinit var playerState: PlayerState
    /**
     * Read by getPlayerMode, where true keeps a player mode with a seek bar even when there is no
     * project; fileLoadedBeatAudio sets it.
     */
    var audioFileLoaded = false // TODO test, is its needed?

    /**
     * The recording whose deletion the delete_current broadcast asks for; createRecordingModel
     * fills it only while it is still null.
     */
    private var currentRecording: Recording? = null
    /**
     * Audio the player toggles on PlayerToggle and restarts for record-with-play; null means
     * PlayerToggle does nothing.
     */
    private var projectBeatAudioModel: AudioModel? = null
    /**
     * Created in initRecordingVC only when a container view is present, so until then the safe
     * calls on it are skipped.
     */
    private var recordingController: RecordingController? = null
    /**
     * Set by RecordUpdateWithPlay before the permission check so recordToggle sees it, even after
     * a permission round trip; recordToggle clears it when recording stops.
     */
    var isRecordWithPlay = false
    /**
     * Mirrors the size of the latest recordings list, including zero for an empty one, and feeds
     * getPlayerMode.
     */
    private var recordingCount = 0

    // endregion

    // --------------------------
    // region Recording Agenda
    // --------------------------

    companion object {
        /**
         * Matched in permissionResult to recognise the answer to the request made in
         * recordWithPermission.
         */
        private const val REQUEST_CODE_RECORD_PERMISSION = 35
    }

    // endregion

    // --------------------------
    // region VC
    // --------------------------

    private val playerDefaultViewController: PlayerDefaultViewController by lazy {
        // Lazy, so a player controller is built on first use through currentVC, playersVCList or a
        // direct call.
        PlayerDefaultViewController(configuration, viewModel, playerVCActionListener)
    }
    private val playerWithoutBeatViewController: PlayerWithoutBeatViewController by lazy {
        PlayerWithoutBeatViewController(configuration, viewModel, playerVCActionListener)
    }
    private val playerWithKeyboardViewController: PlayerWithKeyboardViewController by lazy {
        PlayerWithKeyboardViewController(configuration, viewModel, playerVCActionListener)
    }
    private val textStyleViewController: TextStyleViewController by lazy {
        TextStyleViewController(configuration, viewModel, playerVCActionListener)
    }
    /**
     * Touching this list builds all four controllers, so broadcasts such as updateByRecording and
     * fileLoaded reach hidden players too.
     */
    private val playersVCList by lazy {
        listOf(
            playerDefaultViewController,
            playerWithoutBeatViewController,
            playerWithKeyboardViewController,
            textStyleViewController
        )
    }
    /**
     * Re-read on every access, so any code that reassigns playerMode must call hide on the old
     * controller first and show on the new one afterwards.
     */
    private val currentVC: BasePlayerViewController
        get() = when (playerMode) {
            PlayerMode.DEFAULT -> playerDefaultViewController
            PlayerMode.WITHOUT_BEAT -> playerWithoutBeatViewController
            PlayerMode.WITH_KEYBOARD -> playerWithKeyboardViewController
            PlayerMode.TEXT_STYLE -> textStyleViewController
        }

    /**
     * Player actions that touch audio, loop, mute or recording are handled here;
     * IncreaseProjectRecordingCountWithoutInternet is dropped, because createRecordingModel sends
     * its own copy straight to actionListener.
     */
    private val playerVCActionListener: (VCAction) -> Unit = { action ->
        when (action) {
            is RepeatUpdate -> updateRepeatTrack()
            is LoopToggle -> updateLooping()
            is LoopProgress -> updateAudioProgressAfterLoop(action)
            is RecordUpdate -> recordWithPermission()
            is IncreaseProjectRecordingCountWithoutInternet -> Unit
            is RecordUpdateWithPlay -> { isRecordWithPlay = true; recordWithPermission() }
            is TextStyleToggle -> updateTexStyleView(action)
            is PlayerToggle -> projectBeatAudioModel?.let { audioController.toggle(it) }
            is PlayerProgress -> audioController.updatePlayedPosition(action.progress)
            is MuteUpdate -> muteUpdate()
            is Rewind -> audioController.rewind(action)
            // Rhyme, lyrics bot, text styles and the host's actions go up to the studio
            else -> actionListener?.invoke(action)
        }
    }

    // endregion

    // --------------------------
    // region Services Controller
    // --------------------------

    internal val audioController: AudioController by lazy {
        // First created in initDefaultPlayerState, which reads its audioStatus.
        AudioController(configuration)
    }
    private val removeCurrentRecordingReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // If the removed recording was the project's main beat, the player falls back
                // without deleting the beat asset again; another recording falls back to the beat.
                // Project audio is stopped in every case. The beat is taken before the JS side's
                // answer, which clears it when it is the one deleted.
                val beat = project?.beat
                // The callback receives the id of the removed recording; a null currentRecording
                // is passed through as is.
                viewModel.removeRecording(currentRecording) { recordingId ->
                    if (recordingId == beat?.id) {
                        updateAfterMainBeatDeleted(false)
                    } else if (beat != null) {
                        actionListener(SwitchProjectAudioTo(beat))
                    }

                    actionListener(StopProjectAudio)
                }
            }
        }
    }
    /**
     * A new connection only routes audio to Bluetooth while a recording runs; a disconnect or a
     * disconnect request always turns it off.
     */
    private val blueToothReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && intent.action != null) {
                    when (intent.action) {
                        // A connection that happens while not recording is ignored here;
                        // recordToggle checks for connected devices itself when recording starts.
                        BluetoothDevice.ACTION_ACL_CONNECTED -> if (recordingController!!.isRecording) {
                            toggleAudioBluetooth(true)
                        }
                        BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> toggleAudioBluetooth(false)
                    }
                }
            }
        }
    }

    // endregion

    // --------------------------
    // region Logic
    // --------------------------

    fun changePlayerVC(newPlayerMode: PlayerMode) {
        // Asking for the current mode does nothing. Unlike the keyboard and project observers,
        // this does not hand playerState to the new controller.
        if (newPlayerMode != playerMode) {
            currentVC.hide()
            playerMode = newPlayerMode
            currentVC.show()
        }
    }

    /**
     * Restores the volume saved before muting, or the default volume if that saved value is the
     * minimum. For example, at volume 0.6 a mute saves 0.6 and drops to the minimum, and the next
     * call brings back 0.6 and resets the saved value to the minimum.
     */
    internal fun muteUpdate() {
        if (playerState.isMuted) {
            updatePlayerVolume(if (playerState.previousVolume != PlayerState.PLAYER_MIN_VOLUME) playerState.previousVolume else PlayerState.PLAYER_DEFAULT_VOLUME)
            playerState.previousVolume = PlayerState.PLAYER_MIN_VOLUME
        } else {
            playerState.previousVolume = playerState.volume
            updatePlayerVolume(PlayerState.PLAYER_MIN_VOLUME)
        }
    }

    /**
     * Sends one volume to every consumer: the current player, the audio player, the recorder as a
     * truncated percentage (0.756 becomes 75), and the default player's indicator, even when that
     * player is hidden.
     */
    fun updatePlayerVolume(volume: Float) {
        playerState.volume = volume
        // TODO maybe create VM
        currentVC.setVolume(volume)
        audioController.updateVolume(volume)
        recordingController?.updateVolume((100 * volume).toInt())
        playerDefaultViewController.updateVolumeIndication(volume)
    }

    internal fun toggleAudioBluetooth(isActive: Boolean) {
        audioController.toggleBluetooth(isActive)
    }

    /**
     * PlayerState is flipped first, and the button and the audio player then both read the new
     * value, so they cannot disagree.
     */
    internal fun updateRepeatTrack() {
        playerState.toggleRepeatTrack()

        currentVC.apply {
            // TODO maybe create VM
            updateRepeatBtn(playerState.isRepeatTrack)
        }
        audioController.setRepeatTrack(playerState.isRepeatTrack)
    }

    internal fun updateLooping() {
        playerState.toggleLooping()

        currentVC.apply {
            // TODO maybe create VM
            updateLooping(playerState.isLooping)
        }
        audioController.isLooping = playerState.isLooping
    }

    /**
     * Records at once when the checks pass, otherwise requests permissions and continues in
     * permissionResult. The storage check joins the read check with write-storage, so on API 33
     * and later it passes only if write-storage is granted as well; if not, the request path runs.
     */
    internal fun recordWithPermission() {
        val audioAllowed = checkPermission(Manifest.permission.RECORD_AUDIO)
        val storageAllowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkPermission(Manifest.permission.READ_MEDIA_AUDIO)) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkPermission(
            Manifest.permission.READ_EXTERNAL_STORAGE))
        && checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (audioAllowed && storageAllowed) {
            recordToggle()
        } else {
            // API 33 and later ask for READ_MEDIA_AUDIO in place of READ_EXTERNAL_STORAGE;
            // write-storage is asked for on every version.
            val permissions =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                else listOf(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestPermission(permissions, REQUEST_CODE_RECORD_PERMISSION)
        }
    }

    /**
     * Starts or stops recording, depending on PlayerState after the toggle. Stopping a
     * record-with-play session pauses the beat and clears the flag before the recorder is told, so
     * the branches below only act for a starting session.
     */
    private fun recordToggle() {
        playerState.toggleRecordingState(isRecordWithPlay)
        if (!playerState.isRecording && isRecordWithPlay) {
            audioController.pauseAudio()
        }
        if (playerState.isRecording) {
            project?.trackRecordingEvents()
        } else {
            isRecordWithPlay = false
        }
        // The start offset is the beat's current position when the project has a beat and the take
        // does not restart it; otherwise it is 0. For example, recording over a beat paused at
        // 12000 passes 12000, while record-with-play passes 0 and restarts the beat below.
        recordingController?.toggleRecording(playerState.isRecording, project?.id,
            if (project?.beat != null && !isRecordWithPlay) audioController.mediaCurrentPosition
            else 0)
        // Asks the recorder for its actual state rather than PlayerState before it changes the
        // Bluetooth routing.
        if (recordingController!!.isRecording) {
            checkAndConnectBlueTooth()
        } else {
            toggleAudioBluetooth(false)
        }
        if (isRecordWithPlay) {
            projectBeatAudioModel?.run {
                audioController.resetPlayer()
                audioController.playAudio(this)
            }
        }
        // UI changes are posted 200 ms later on the thread that created this Handler; the no-beat
        // player gives way to the default player once a recording exists.
        Handler().postDelayed({
            if (playerMode == PlayerMode.WITHOUT_BEAT) {
                currentVC.hide()
                playerMode = PlayerMode.DEFAULT
                currentVC.show()
            }

            currentVC.updateRecordingState(playerState.isRecording, isRecordWithPlay)
            actionListener?.invoke(RecordIndicationToggle(isRecordWithPlay, playerState.isRecording))
        }, 200)
    }

    /**
     * Unlike toggleRhymeModeInPlayer, this also updates the text style controller.
     */
    fun updateRhymeModeActivation(value: Boolean) {
        textStyleViewController.setRhymeModeActivation(value)
        playerWithKeyboardViewController.toggleRhymeModeInPlayer(value)
        playerWithoutBeatViewController.toggleRhymeModeInPlayer(value)
    }

    /**
     * Routes audio to Bluetooth only when the adapter is on and a headset or A2DP profile is
     * connected; a missing or disabled adapter leaves routing unchanged.
     */
    private fun checkAndConnectBlueTooth() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            val bluetoothHeadSetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            val bluetoothA2dpState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)

            if (bluetoothHeadSetState == BluetoothAdapter.STATE_CONNECTED || bluetoothA2dpState == BluetoothAdapter.STATE_CONNECTED) {
                toggleAudioBluetooth(true)
            }
        }
    }

    /**
     * Each keyboard change picks a new mode, even when it matches the current one, and passes the
     * shared state to the controller before showing it; a text-style mode is replaced this way
     * too.
     */
    private fun observeKeyboard() {
        viewModel.keyboardLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            currentVC.hide()

            playerMode = getPlayerMode(it)

            currentVC.apply {
                updatePlayerState(playerState)
                show()
            }
        }
    }

    /**
     * projectLiveData carries the project and the CreateAction that changed it. Only CHANGE_BEAT
     * moves the view off the no-beat player; every other action just stores the project and
     * updates the recorder.
     */
    private fun observeProjectData() {
        viewModel.projectLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            project = it.first
            project?.id?.run { recordingController?.updateProject(this) }

            when (it.second) {
                CreateAction.CHANGE_BEAT -> {
                    if (playerMode == PlayerMode.WITHOUT_BEAT) {
                        currentVC.hide()

                        playerMode = PlayerMode.DEFAULT
                        currentVC.apply {
                            updatePlayerState(playerState)
                            show()
                        }
                    }
                }
                else -> return@observeByLambda
            }
        }

        viewModel.recordingsLiveData.observeByLambda(configuration.viewLifecycleOwner) { recordings ->
            recordingCount = recordings.size

            if (recordings.isNotEmpty()) {
                recordings.toMutableList().sort()

                // The first recording is the player's audio when there is no beat; the last one is
                // treated as the beat when its type is PROJECT_IMPORT.
                val recording = recordings[0]
                val beatAudio = recordings.last()
                // The block below leaves WITHOUT_BEAT, so the branch further down reads the mode
                // the recordings arrived in.
                val wasWithoutBeat = playerMode == PlayerMode.WITHOUT_BEAT

                if (playerMode == PlayerMode.WITHOUT_BEAT) {
                    Utils.hideKeyboard(configuration.context as Activity?)
                    currentVC.hide()
                    playerMode = PlayerMode.DEFAULT
                    currentVC.apply {
                        updatePlayerState(playerState)
                        show()
                    }

                    this@PlayerContainerViewController.currentRecording = recording

                    // Tells the loading screen which recording the player now shows.
                    LocalBroadcastManager.getInstance(configuration.context)
                        .sendBroadcast(LoadingBeatController.createUpdateRecordingIntent(recording))
                }

                // The player is reset only when the new beat is a different file, so a repeated
                // emission with the same file keeps playback going.
                if (beatAudio.type == "PROJECT_IMPORT") {
                    if (projectBeatAudioModel != null) {
                        val audioModel = AudioModel.from(beatAudio)
                        if (audioModel.fileName != projectBeatAudioModel!!.fileName) {
                            audioController.resetPlayer()
                        }
                    }
                    this@PlayerContainerViewController.projectBeatAudioModel = AudioModel.from(beatAudio)
                    playersVCList.forEach { playerVC -> playerVC.updateByRecording(beatAudio) }
                } else if (!isProjectBeatAvailable() && wasWithoutBeat) {
                    if (projectBeatAudioModel != null) {
                        val audioModel = AudioModel.from(recording)
                        if (audioModel.fileName != projectBeatAudioModel!!.fileName) {
                            audioController.resetPlayer()
                        }
                    }
                    projectBeatAudioModel = AudioModel.from(recording)
                    playersVCList.forEach { playerVC -> playerVC.updateByRecording(recording) }
                }
            }
        }

        // On a recording error, falls back to the no-beat player only when there is nothing to
        // play. For example, a project with no beat and 0 recordings, or a null project, switches;
        // a project with a beat or 2 recordings stays.
        viewModel.liveRecordingError.observeByLambda(configuration.viewLifecycleOwner) {
            if (it == true) {
                try {
                    var isNeedToShowSeekBar = false
                    val recordings = viewModel.recordingsLiveData.value?.size ?: 0
                    if (project != null) {
                        isNeedToShowSeekBar = project!!.beat != null || recordings != 0
                    }

                    if (isNeedToShowSeekBar) {
                        // do nothing
                    } else if (project != null) {
                        if (project!!.beat == null && recordings == 0) {
                            changePlayerVC(PlayerMode.WITHOUT_BEAT)
                        }
                    } else {
                        changePlayerVC(PlayerMode.WITHOUT_BEAT)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The beat counts as available when it has a local main-beat file or a download URL.
     */
    private fun isProjectBeatAvailable(): Boolean {
        return (project?.beat != null && (project!!.getMainBeatFile()?.exists()!! || project?.beat?.downloadURL != null))
    }

    private fun isNeedToShowSeekBar(): Boolean {
        return project != null && (project?.beat != null || recordingCount != 0)
    }

    /**
     * A null keyboard state counts as hidden. A player with a seek bar is chosen when the project
     * has a beat or recordings, or an audio file was loaded. For example, with the keyboard up and
     * a project with no beat but 1 recording, the result is WITH_KEYBOARD; with a null project and
     * no loaded file, it is WITHOUT_BEAT.
     */
    private fun getPlayerMode(isKeyboardUp: Boolean?): PlayerMode {
        return if (isKeyboardUp == true) {
            if (project != null && (project!!.beat != null || recordingCount != 0) || audioFileLoaded) {
                PlayerMode.WITH_KEYBOARD // player_with_keyboard
            } else {
                PlayerMode.WITHOUT_BEAT // no beat and with keyboard
            }
        } else {
            if (project != null && (project!!.beat != null || recordingCount != 0) || audioFileLoaded) {
                PlayerMode.DEFAULT // player_default
            } else {
                PlayerMode.WITHOUT_BEAT // no beat and no keyboard
            }
        }
    }

    fun fileLoadedRecording(fileLoadedRecording: FileLoadedRecording) {
        val recording = fileLoadedRecording.recording
        // A missing path is filled from the main-beat file for the main recording and from the
        // recording's own file otherwise, but only if that file exists; without a path, the method
        // does nothing.
        if (recording.localPath == null) {
            val audioFile = if (recording.isMainRecording) project?.getMainBeatFile() else recording.getRecordingFile()
            if (audioFile != null && audioFile.exists()) {
                recording.localPath = audioFile.absolutePath
            }
        }
        val localPath = recording.localPath
        if (localPath != null) {
            val newAudioModel = AudioModel.from(recording)
            // Any previously loaded audio is reset before the model is replaced.
            if (projectBeatAudioModel != null) {
                audioController.resetPlayer()
            }
            currentRecording = recording
            projectBeatAudioModel = newAudioModel

            playersVCList.forEach { playerVC ->
                playerVC.fileLoaded(fileLoadedRecording)
            }
            val file = File(localPath)
            // The path may be set while the file is absent; the view then keeps its current mode.
            if (file.exists()) {
                changePlayerVC(PlayerMode.DEFAULT) // player_default
            }
        }
    }

    fun fileLoadedBeatAudio(fileLoadedBeat: FileLoadedBeat) {
        // Unlike fileLoadedRecording, this always resets nothing and always switches to the
        // default player.
        projectBeatAudioModel = AudioModel.from(fileLoadedBeat.beatAudio)

        playersVCList.forEach { playerVC -> playerVC.fileLoaded(fileLoadedBeat) }
        audioFileLoaded = true

        changePlayerVC(PlayerMode.DEFAULT)

        // With no project yet, importing audio asks the outer listener to create one.
        if (project == null) {
            actionListener?.invoke(CreateProject(CreateAction.IMPORT_AUDIO))
        }
    }

    fun updateAudioProgressAfterLoop(loopProgress: LoopProgress) {
        playerState.loopProgress = loopProgress

        // The loop is stored in playerState before the analytics event and the audio player
        // update.
        ReactEventHelper.sendEventAnalytics("Loop_Create", null)
        audioController.loopProgress(loopProgress)
    }

    fun stopCurrentAudio() {
        audioController.stopAudio()
    }

    fun updateActiveStyle(action: ActivatedTextStyleAction) {
        textStyleViewController.setActiveStyle(action)
    }

    fun updateTextSizeAndColor(action: ActivatedTextColorAndSize) {
        textStyleViewController.setActiveColorAndSize(action)
    }

    fun pauseAudio() {
        audioController.pauseAudio()
    }

    /**
     * A null container binds nothing and creates no RecordingController.
     */
    private fun initPlayersVC(containerView: View?) {
        if (containerView != null) {
            playerDefaultViewController.playerView = containerView.findViewById<LinearLayout>(R.id.player_PD)
            playerWithoutBeatViewController.playerView = containerView.findViewById<ConstraintLayout>(R.id.wBeat)
            playerWithKeyboardViewController.playerView =
                containerView.findViewById<LinearLayout>(R.id.vspwk_player_with_keyboard)
            textStyleViewController.playerView =
                containerView.findViewById<LinearLayout>(R.id.vspwts_player_with_text_style)

            // All four controllers start from the same PlayerState.
            playersVCList.forEach { playerVC -> playerVC.updatePlayerState(playerState) }

            initRecordingVC()
        }
    }

    /**
     * Each call replaces the recorder. A created file becomes a recording model here, and every
     * other recorder event goes to the outer listener.
     */
    private fun initRecordingVC() {
        recordingController = RecordingController(configuration, viewModel) {
            if (it is RecordingFileCreated) {
                createRecordingModel(it)
            } else {
                actionListener?.invoke(it)
            }
        }
    }

    // endregion

    // --------------------------
    // region Lifecycle
    // --------------------------

    override fun start() {
        super.start()

        // The delete_current broadcast is app-local, so LocalBroadcastManager carries it; it is
        // paired with the unregister in stopped.
        LocalBroadcastManager.getInstance(configuration.context)
            .registerReceiver(removeCurrentRecordingReceiver, IntentFilter("delete_current"))

        // Bluetooth connections are system broadcasts, which reach only a context's receivers.
        configuration.context.registerReceiver(blueToothReceiver, getBlueToothIntentFilter())
    }

    override fun pause() {
        super.pause()

        // Leaving the screen stops an ongoing recording through the usual toggle path, which also
        // restores Bluetooth routing and the UI.
        if (recordingController?.isRecording == true) {
            recordToggle()
        }
    }

    override fun stopped() {
        super.stopped()

        LocalBroadcastManager.getInstance(configuration.context)
            .unregisterReceiver(removeCurrentRecordingReceiver)

        // Must match the register in start; unregistering a receiver that was never registered
        // throws.
        configuration.context.unregisterReceiver(blueToothReceiver)
    }

    override fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.permissionResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_CODE_RECORD_PERMISSION -> {
                // Recording starts only if every requested permission was granted, but for
                // write-storage from API 33 on, which is always denied there and not needed; an
                // empty result, as from a cancelled request, shows the error toast.
                if (grantResults.isNotEmpty() && grantResults.indices.all { grantResults[it] == PackageManager.PERMISSION_GRANTED
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permissions[it] == Manifest.permission.WRITE_EXTERNAL_STORAGE) }) {
                    // The keyboard is hidden before recording starts from the permission result,
                    // which the direct path in recordWithPermission does not do.
                    Utils.hideKeyboard(configuration.context as Activity?)
                    recordToggle()
                } else {
                    Toast.makeText(configuration.context, R.string.permission_error_message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Covers the three ACL actions that blueToothReceiver handles.
     */
    private fun getBlueToothIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)

        return intentFilter
    }

    // endregion

    // --------------------------
    // region PlayerServices Observers
    // --------------------------

    private fun updateTexStyleView(toggle: TextStyleToggle) {
        // The text style view hides its seek bar when it opens over the no-beat player; closing it
        // returns to the keyboard-up mode that getPlayerMode picks.
        if (toggle.isNeedToActive) {
            if (playerMode == PlayerMode.WITHOUT_BEAT) {
                textStyleViewController.updateSeekBarVisibility(false)
            }

            changePlayerVC(PlayerMode.TEXT_STYLE)
        } else {
            changePlayerVC(getPlayerMode(true))
        }
    }

    /**
     * Status and progress are copied into playerState so a controller made current later can be
     * given them; only the current controller redraws.
     */
    private fun observeAudioControllerData() {
        audioController.audioStatusLiveData.observeByLambda(configuration.viewLifecycleOwner) { audioStatus ->
            playerState.audioStatus = audioStatus
            currentVC.updatePlayerUI(audioStatus)
        }

        audioController.mediaProgressLiveData.observeByLambda(configuration.viewLifecycleOwner) { audioProgress ->
            playerState.audioProgress = audioProgress

            currentVC.playerProgress(audioProgress)
        }
    }

    /**
     * Starts at progress 0 and the default volume with every flag off; the status is taken from
     * the audio player, whatever it is at that moment.
     */
    private fun initDefaultPlayerState() {
        playerState = PlayerState(audioController.audioStatus, 0, PlayerState.PLAYER_DEFAULT_VOLUME, isRepeatTrack = false, isLooping = false,
            isRecording = false, loopProgress = null, isRecordingWithPlay = false)
    }

    // endregion

    // --------------------------
    // region Recording
    // --------------------------

    fun updateKeyboardButtonDisableEvent(isNeedToShow: Boolean) {
        playerDefaultViewController.updateKeyboardButtonDisableEvent(isNeedToShow)
    }

    /**
     * Only the first recording made becomes currentRecording; later ones keep the earlier one.
     */
    private fun createRecordingModel(recordingFileCreated: RecordingFileCreated) {
        val recording = viewModel.createRecordingModel(configuration.context.resources, project, recordingFileCreated)

        currentRecording = currentRecording ?: recording

        if (!Utils.isInternetAvailable(configuration.context)) {
            actionListener?.invoke(IncreaseProjectRecordingCountWithoutInternet)
        }

        // The loading screen is told only for a project with no beat and a recordingCount of 0;
        // with a null project the count check is false, so nothing is sent.
        if (project?.beat == null) {
            if (project?.recordingCount == 0) {
                // Project Screen Update Recording
                LocalBroadcastManager.getInstance(configuration.context)
                    .sendBroadcast(LoadingBeatController.createUpdateRecordingIntent(recording))
            }
        }
    }

    fun toggleRhymeModeInPlayer(activated: Boolean) {
        playerWithKeyboardViewController.toggleRhymeModeInPlayer(activated)
        playerWithoutBeatViewController.toggleRhymeModeInPlayer(activated)
    }

    fun setDefaultTonality() = playerDefaultViewController.setDefaultTonality()

    fun setKeyBpm(key: String?, bpm: Float?) {
        playerDefaultViewController.setKeyBpm(key, bpm)
    }

    /**
     * With no recordings left, the view falls back to the no-beat player and key and BPM are
     * reset; otherwise the first recording becomes the project's audio.
     */
    fun updateAfterMainBeatDeleted(isNeedToDeleteBeat: Boolean = true) {
        if (viewModel.recordingsLiveData.value.isNullOrEmpty()) {
            changePlayerVC(PlayerMode.WITHOUT_BEAT)
            actionListener?.invoke(ResetKeyBpmData)
        } else {
            viewModel.recordingsLiveData.value?.get(0)?.also { recording ->
                actionListener?.invoke(SwitchProjectAudioTo(recording))
            } ?: run {
                changePlayerVC(PlayerMode.WITHOUT_BEAT)
                actionListener?.invoke(ResetKeyBpmData)
            }
        }

        // The delete receiver passes false, so the beat asset is not deleted a second time.
        if (isNeedToDeleteBeat) {
            project?.beat?.id?.let { ReactJSHelper().deleteAsset(it) }
        }
    }

    // endregion
}
