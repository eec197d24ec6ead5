/*
 * Ties a studio screen's lyrics editor, audio player container and beat loader together around one
 * optional project and an optional standalone beat. Each child controller reports actions through
 * a lambda defined here, which either handles the action by calling another child or passes it up
 * to actionListener. Work begins when rootView is assigned: that subscribes to view-model project
 * data, hands views to the children and starts loading the project's beat or the standalone audio.
 * Later project emissions replace the shared project field and are pushed to the beat loader,
 * while creation, beat replacement and import go through the view model, asset-folder copies or
 * ImportDataActivity.
 */
package com.qualera.tully.redesign.controller.studio

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.qualera.tully.App
import com.qualera.tully.Firebase.Constants
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.ImportDataActivity
import com.qualera.tully.R
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.common.createProjectBeatFromAudio
import com.qualera.tully.redesign.common.getFileFromDeviceForBeat
import com.qualera.tully.redesign.common.getMainBeatFile
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.common.removePreviousProjectBeatFile
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.lyrics.DefaultLyricsViewController
import com.qualera.tully.redesign.controller.studio.players.ActivatedTextColorAndSize
import com.qualera.tully.redesign.controller.studio.players.ActivatedTextStyleAction
import com.qualera.tully.redesign.controller.studio.players.AudioCastType
import com.qualera.tully.redesign.controller.studio.players.CheckProjectBeat
import com.qualera.tully.redesign.controller.studio.players.CreateAction
import com.qualera.tully.redesign.controller.studio.players.CreateProject
import com.qualera.tully.redesign.controller.studio.players.FileLoadedBeat
import com.qualera.tully.redesign.controller.studio.players.FileLoadedRecording
import com.qualera.tully.redesign.controller.studio.players.IncreaseProjectRecordingCountWithoutInternet
import com.qualera.tully.redesign.controller.studio.players.RemovePlayer
import com.qualera.tully.redesign.controller.studio.players.ResetKeyBpmData
import com.qualera.tully.redesign.controller.studio.players.RhymeModeActivation
import com.qualera.tully.redesign.controller.studio.players.RhymeModeActivationInPlayer
import com.qualera.tully.redesign.controller.studio.players.ShowLyricsBotAction
import com.qualera.tully.redesign.controller.studio.players.ShowSavedEvent
import com.qualera.tully.redesign.controller.studio.players.StudioAction
import com.qualera.tully.redesign.controller.studio.players.SwitchProjectAudioTo
import com.qualera.tully.redesign.controller.studio.players.TextFontSizeAction
import com.qualera.tully.redesign.controller.studio.players.TextStyleAction
import com.qualera.tully.redesign.controller.studio.players.TextStyleColorAction
import com.qualera.tully.redesign.controller.studio.players.UpdateProject
import com.qualera.tully.redesign.ui.view.SavedEventbar
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel
import com.qualera.tully.services.AudioAnalyzeService

import java.io.File

import org.apache.commons.io.FilenameUtils

class MainStudioViewController(
    configuration: ControllerConfiguration,
    internal val viewModel: MainStudioViewModel,
    internal var project: Project?,
    var audioFile: BeatAudio?,
    actionListener: (action: VCAction) -> Unit,
) :
    BaseController(configuration, actionListener) {

    /**
     * Assigning a non-null view starts the controller; each non-null assignment runs onRootViewSet
     * again, including observeVM, and a null assignment only stores the field.
     */
    var rootView: View? = null
        set(value) {
            field = value
            onRootViewSet(field)
        }

    /**
     * Read in observeVM, where a true value starts the import with importDataIntent once and then
     * resets to false.
     */
    private var isImportActivated = false
    private lateinit var importDataIntent: Intent

    /**
     * Records which CreateAction started the latest project creation or import, such as
     * IMPORT_AUDIO or RENAMING.
     */
    private var projectCreateAction: CreateAction? = null
    /**
     * Created on first use so that it receives the project held at that moment. Rhyme, text-style
     * and project-creation actions are routed to this controller or to the player container, and
     * any other action goes up to actionListener.
     */
    internal val defaultLyricsViewController by lazy {
        DefaultLyricsViewController(configuration, project, viewModel
        ) {
            val action = it as StudioAction?
            if (action is CreateProject) {
                createNewProject(action.action)
            } else if (action is ActivatedTextStyleAction) {
                setActiveTextStyle(action)
            } else if (action is ActivatedTextColorAndSize) {
                setActiveColorAndSize(action)
            } else if (action is RhymeModeActivationInPlayer) {
                toggleRhymeModeInPlayer(action)
            } else {
                actionListener?.invoke(it)
            }
        }
    }

    /**
     * Lazy, so it receives whatever playerMode holds at first access rather than at declaration.
     * Each action it reports is translated into calls on the beat loader, the lyrics controller or
     * itself, and unhandled actions go up to actionListener.
     */
    internal val playerContainerViewController: PlayerContainerViewController by lazy {
        PlayerContainerViewController(configuration, playerMode, viewModel, project
        ) {
            if (it is CreateProject) {
                createNewProject(it.action)
            } else if (it is SwitchProjectAudioTo) {
                // The loader is given the current project before the new recording is checked, so
                // the recording is resolved against that project.
                project?.let { it1 -> loadingBeatController.updateProject(it1) }
                loadingBeatController.checkRecordingFile(it.newRecording)
            } else if (it is ResetKeyBpmData) {
                playerContainerViewController.setDefaultTonality()
            } else if (it is CheckProjectBeat) {
                // The mode must be DEFAULT before checkProjectBeatFile runs, because that method
                // does nothing in any other mode.
                playerMode = PlayerMode.DEFAULT
                project?.beat = it.projectBeat
                // Deletes the previous local beat file before the new beat is checked, so the
                // loader cannot pick up the stale file.
                deleteBeatFileIfExist()
                checkProjectBeatFile()
            } else if (it is TextStyleAction || it is TextFontSizeAction || it is TextStyleColorAction) {
                updateText(it as StudioAction)
            } else if (it is ShowSavedEvent) {
                showSavedEvent()
            } else if (it is RhymeModeActivation) {
                updateOperationInEditor(it)
                playerContainerViewController.updateRhymeModeActivation(it.isActivated)
            } else if (it is ShowLyricsBotAction) {
                defaultLyricsViewController.showLyricsBot()
            } else if (it is RhymeModeActivationInPlayer) {
                toggleRhymeModeInPlayer(it)
                playerContainerViewController.updateRhymeModeActivation(it.isActivated)
            } else {
                actionListener?.invoke(it)
            }
        }
    }
    /**
     * Created eagerly, but its lambda reaches playerContainerViewController only when a load
     * result arrives. Key and BPM are shown before analysis is started, and the file is handed to
     * the player last.
     */
    internal val loadingBeatController =
        LoadingBeatController(configuration, false) { action ->
            when (action) {
                is FileLoadedRecording -> {
                    playerContainerViewController.setKeyBpm(
                        action.recording.key,
                        action.recording.bpm
                    )
                    if (action.recording.isNeedToGenerateBPMOrAudioKey) {
                        generateBPMAndKey(action.recording)
                    }
                    playerContainerViewController.fileLoadedRecording(action)
                }
                is FileLoadedBeat -> {
                    playerContainerViewController.setKeyBpm(
                        action.beatAudio.key,
                        action.beatAudio.bpm
                    )
                    if (action.beatAudio.isNeedToGenerateBPMOrAudioKey) {
                        generateBPMAndKey(action.beatAudio)
                    }
                    playerContainerViewController.fileLoadedBeatAudio(action)
                }
                is UpdateProject -> {
                    updateProject()
                }
                is RemovePlayer -> {
                    // With a project that has zero recordings the player switches to the no-beat
                    // layout; with a null project or any recordings it only updates after the beat
                    // is deleted.
                    if (project != null && (project?.recordingCount == 0))
                        playerContainerViewController.changePlayerVC(PlayerMode.WITHOUT_BEAT)
                    else {
                        playerContainerViewController.updateAfterMainBeatDeleted(action.isNeedToDelete)
                    }
                }
                is ShowSavedEvent -> {
                    showSavedEvent()
                }
                else -> {
                    actionListener(action)
                }
            }
        }

    /**
     * Chosen once during construction. A project with a beat starts in DEFAULT only if
     * isProjectBeatAvailable confirms the beat can be played or downloaded; otherwise it starts in
     * WITHOUT_BEAT.
     */
    private var playerMode: PlayerMode = if (project?.beat != null && isProjectBeatAvailable())
            PlayerMode.DEFAULT else PlayerMode.WITHOUT_BEAT

    /**
     * Returns true at once when the main beat file exists locally. Otherwise the result depends on
     * the network and the beat's download URL: offline gives a toast and false, online with a null
     * downloadURL gives false, and online with a URL gives true.
     */
    private fun isProjectBeatAvailable(): Boolean {
        var isBeatAvailable = true
        if (!project?.getMainBeatFile()?.exists()!!) {//check beat for exist

            val isInternetAvailable = Utils.isInternetAvailable(configuration.context)
            if (!isInternetAvailable) {
                Toast.makeText(
                    configuration.context, configuration.getString(
                        R.string.internet_not_available
                    ), Toast.LENGTH_LONG
                ).show()
            }
            isBeatAvailable = isInternetAvailable && (project?.beat?.downloadURL != null)
        }
        return isBeatAvailable
    }

    internal fun toggleRhymeModeInPlayer(rhymeModeActivation: RhymeModeActivationInPlayer) {
        playerContainerViewController.toggleRhymeModeInPlayer(rhymeModeActivation.isActivated)
    }

    internal fun setActiveColorAndSize(action: ActivatedTextColorAndSize) {
        playerContainerViewController.updateTextSizeAndColor(action)
    }

    internal fun setActiveTextStyle(action: ActivatedTextStyleAction) {
        playerContainerViewController.updateActiveStyle(action)
    }

    internal fun updateOperationInEditor(action: StudioAction?) {
        defaultLyricsViewController.doOperationOfRhyme(action)

    }

    /**
     * Any exception from removing the old beat file is printed and swallowed, so callers go on to
     * the next step.
     */
    internal fun deleteBeatFileIfExist() {
        try {
            project?.removePreviousProjectBeatFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a notice only when offline; when online, or when rootView is null, nothing is shown.
     */
    private fun showSavedEvent() {
        if (!Utils.isInternetAvailable(configuration.context)) {
            val message = "No internet connection. Syncing will\n continue when you are online."
            rootView?.let {
                SavedEventbar.make(
                    it,
                    message,
                    true
                )
            }?.show()
        }
    }

    internal fun updateText(action: StudioAction?) {
        defaultLyricsViewController.update(action)
    }

    /**
     * Does nothing when no project is loaded.
     */
    private fun updateProject() {
        if (project != null) {
            loadingBeatController.updateProject(project!!)
        }
    }

    override fun permissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.permissionResult(requestCode, permissions, grantResults)
        // The parent's handling runs first, then the result is forwarded so the player container
        // can react to the same request.
        playerContainerViewController.permissionResult(requestCode, permissions, grantResults)
    }

    /**
     * Observers are registered before the views are wired. When the project has a beat, that beat
     * is loaded; otherwise any standalone audioFile is loaded as a beat without a project.
     */
    private fun onRootViewSet(view: View?) {
        if (view != null) {
            observeVM()
            project?.let {
                viewModel.observeProject(it.id)
                viewModel.observeRecordings(it.id)
            }
            defaultLyricsViewController.rvRhymeSuggestion = view.findViewById<RecyclerView>(R.id.vspwts_rv_rhymes_suggestion)
            defaultLyricsViewController.setLyricsContainerView(view.findViewById<RelativeLayout>(R.id.fsm_lyrics_container))
            playerContainerViewController.playerContainerView = view.findViewById<FrameLayout>(R.id.fsp_player_view_container)
            if (project?.beat != null) {
                checkProjectBeatFile()
            } else if (audioFile != null) {
                loadingBeatController.checkBeatAudioFile(audioFile!!)
            }
        }
    }

    //Renames the current project, or creates a new one with the given name
    fun projectRename(newName: String) {
        // The analytics event is sent whether the project is renamed or created.
        ReactEventHelper.sendEventAnalytics(
            "Rename_Project_Create", null
        )
        if (project != null) {
            project!!.project_name = newName
            ReactJSHelper().updateProjectName(project!!)
        } else {
            // With no project, the name becomes the name of a newly created project, and
            // audioFile, if set, becomes its beat.
            createNewProject(CreateAction.RENAMING, newName)
        }
    }

    fun showImportedLyrics(lyrics: String, fileName: String) {
        defaultLyricsViewController.setImportedLyrics(lyrics, fileName)
    }

    fun castAudioToType(type: AudioCastType) {
        castAudio(type)
    }

    //Replaces the main beat of the project
    fun updateProjectAudio(audioFile: BeatAudio) {
        if (project != null) {
            val file = configuration.context.getFileFromDeviceForBeat(audioFile)
            if ((file == null || !file.exists()) &&
                !Utils.isInternetAvailable(configuration.context)
            ) {//if the file is not available and there is no network,
                Toast.makeText(
                    configuration.context, configuration.getString(R.string.internet_not_available),
                    Toast.LENGTH_LONG
                ).show()//error message
            } else {
                // When file is non-null, the old beat file and waveform are removed, the new beat
                // is copied in and the project update is saved before the player is switched to
                // DEFAULT. A null file while online skips this and goes straight to the check
                // below.
                if (file != null) {
                    project?.removePreviousProjectBeatFile()
                    viewModel.removeBeatWaves()
                    project?.let { uploadProjectBeat(it, audioFile) }
                    project?.let { viewModel.updateProject(it) }
                    playerContainerViewController.changePlayerVC(PlayerMode.DEFAULT)
                }
                // Runs in every case that reaches the else branch, so the loader checks the given
                // audio, including when the replacement above was skipped.
                loadingBeatController.checkProjectBeatFile(project!!, audioFile)
            }
        } else {
            this.audioFile = audioFile
            loadingBeatController.checkBeatAudioFile(audioFile)
        }
    }

    //Intent data for import recording in new project
    fun importRecordingToCurrentProject(data: Intent) {
        // Without a project, a new Project named from the current time with the pattern MM/dd/yyyy
        // h:mm a is built and passed directly to the import activity instead of the project field.
        if (project == null) {
            projectCreateAction = CreateAction.IMPORT_AUDIO
            val project = Project()
            project.project_name =
                DateFormat.format("MM/dd/yyyy h:mm a", System.currentTimeMillis()).toString()
            startImportActivity(data, project)
        } else startImportActivity(data)
    }

    fun pauseAudio() {
        playerContainerViewController.pauseAudio()
    }

    //Imports audio from the intent into the current project
    private fun startImportActivity(data: Intent) {
        // The count action is sent before the activity starts. The caller's extras are copied and
        // the stream is set to data.data, so ImportDataActivity receives the picked URI through
        // EXTRA_STREAM along with the current project field, which may be null.
        actionListener?.let { it(IncreaseProjectRecordingCountWithoutInternet) }

        val intent = Intent(
            configuration.context,
            ImportDataActivity::class.java
        )
        intent.putExtras(data)
        intent.action = Intent.ACTION_SEND
        intent.putExtra(
            "PARAM_REQUEST_FROM",
            "ACTION_IMPORT_AUDIO_IN_PROJECT_OLD"
        )

        intent.putExtra("PARAM_PROJECT", project)
        intent.putExtra(Intent.EXTRA_STREAM, data.data)
        configuration.context.startActivity(intent)
    }

    //Imports audio from the intent into the given project
    private fun startImportActivity(data: Intent, project: Project) {
        // Same as the single-argument version, except that the explicit project argument is sent
        // as PARAM_PROJECT instead of the project field.
        actionListener?.let { it(IncreaseProjectRecordingCountWithoutInternet) }
        val intent = Intent(
            configuration.context,
            ImportDataActivity::class.java
        )
        intent.putExtras(data)
        intent.action = Intent.ACTION_SEND
        intent.putExtra(
            "PARAM_REQUEST_FROM",
            "ACTION_IMPORT_AUDIO_IN_PROJECT_OLD"
        )

        intent.putExtra("PARAM_PROJECT", project)
        intent.putExtra(Intent.EXTRA_STREAM, data.data)
        configuration.context.startActivity(intent)
    }

    internal fun checkProjectBeatFile() {
        // In WITHOUT_BEAT mode, or with no project, nothing is loaded.
        if (playerMode == PlayerMode.DEFAULT)
            project?.let { loadingBeatController.checkProjectBeatFile(it) }

    }

    //Create a new project
    private fun createNewProject(
        action: CreateAction = CreateAction.NOTHING,
        projectName: String? = null
    ): String? {
        // Stored before the view model is asked to create the project.
        projectCreateAction = action
        var name = projectName
        // Only an automatic name sends the Autoname_Project event. The name is built from the
        // current time with the pattern MM/dd/yyyy h:mm a.
        if (name == null) {
            ReactEventHelper.sendEventAnalytics(
                "Autoname_Project", null
            )
            name = DateFormat.format(
                "MM/dd/yyyy h:mm a",
                System.currentTimeMillis()
            ).toString()
        }
        // LYRIC and every other action follow the same steps here.
        if (action != CreateAction.LYRIC) {
            if (audioFile != null) {
                // The beat is copied into the asset folder under a millisecond-timestamp name that
                // keeps the original extension; for example, a filename of song.mp3 with a
                // timestamp of 12345 gives 12345.mp3.
                val file = File(
                    Utils.getDirectory(
                        App.getInstance(),
                        Constants.ASSET_FOLDER
                    ),
                    System.currentTimeMillis()
                        .toString() + "." + FilenameUtils.getExtension(audioFile!!.filename)
                )
                val beatAudioFile = configuration.context.getFileFromDeviceForBeat(audioFile!!)
                if (beatAudioFile != null && beatAudioFile.exists()) {
                    beatAudioFile.copyTo(file, true)
                }
                // The BeatAudio is updated to point at the copy before the project is created with
                // it. If the copy did not produce a file, no project is created.
                if (file.exists()) {
                    audioFile!!.localPath = file.absolutePath
                    audioFile!!.tid = file.name
                    audioFile!!.size = file.length()
                    viewModel.createProjectWithBeat(name!!, audioFile!!)
                }
            } else {
                viewModel.createProject(name!!)
            }
        } else {
            if (audioFile != null) {
                val file = File(
                    Utils.getDirectory(
                        App.getInstance(),
                        Constants.ASSET_FOLDER
                    ),
                    System.currentTimeMillis()
                        .toString() + "." + FilenameUtils.getExtension(audioFile!!.filename)
                )
                val beatAudioFile = configuration.context.getFileFromDeviceForBeat(audioFile!!)
                if (beatAudioFile != null && beatAudioFile.exists()) {
                    beatAudioFile.copyTo(file, true)
                }
                if (file.exists()) {
                    audioFile!!.localPath = file.absolutePath
                    audioFile!!.tid = file.name
                    audioFile!!.size = file.length()
                    viewModel.createProjectWithBeat(name!!, audioFile!!)
                }
            } else {
                viewModel.createProject(name!!)
            }
        }
        return null
    }

    /**
     * The new file name is a millisecond timestamp plus the extension taken from
     * Utils.getFileNameBasedOnSettingOfAudio, for example 12345.m4a. That name is given to
     * createProjectBeatFromAudio, and then the device file is copied to the asset folder under the
     * same name.
     */
    private fun uploadProjectBeat(
        targetProject: Project,
        audioFile: BeatAudio
    ) {//main beat change
        val fileName = System.currentTimeMillis()
            .toString() + "." + FilenameUtils.getExtension(
            Utils.getFileNameBasedOnSettingOfAudio(
                audioFile
            )
        )
        targetProject.createProjectBeatFromAudio(audioFile, fileName)
        val file = File(
            Utils.getDirectory(
                App.getInstance(),
                Constants.ASSET_FOLDER
            ), fileName
        )
        val beatAudioFile = configuration.context.getFileFromDeviceForBeat(audioFile)
        if (beatAudioFile != null && beatAudioFile.exists()) {
            beatAudioFile.copyTo(file, true)
        }
        if (file.exists()) {
            // The project field is used here, not targetProject. Clearing audioFile afterwards
            // stops a later createNewProject from reusing this audio.
            project?.beat?.let { it ->
                it.localPath = file.absolutePath
                ReactJSHelper().updateProjectAssets(targetProject, it, true)
                viewModel.loadRecordingWave(it)
                this.audioFile = null
            }
        }
    }

    //Observes project updates from the view model
    private fun observeVM() {
        // Each emission replaces project with pair.first, which may be null, and pushes it to the
        // beat loader. It then refreshes key and BPM, re-observes recordings and, if pair.second
        // is not NOTHING, runs the follow-up for the CreateAction that produced the emission.
        viewModel.projectLiveData.observeByLambda(
            configuration.viewLifecycleOwner
        ) { pair ->
            Log.e("REACT_UPDATE_MAIN_CONTR", "project - ${pair.first?.id}")
            if (project?.beat != null) {
                pair.first?.beat
            }
            project = pair.first
            pair.first?.let { loadingBeatController.updateProject(it) }
            if (project?.beat != null) {
                playerContainerViewController.setKeyBpm(
                    project?.beat!!.key,
                    project?.beat!!.bpm
                )
            }
            project?.let { viewModel.observeRecordings(it.id) }
            if (isImportActivated) {//สำหรับ import activity
                startImportActivity(importDataIntent)
                isImportActivated = false
            }
            if (pair.second != CreateAction.NOTHING) {
                when (pair.second) {
                    // After a project is created with a beat, the player switches to DEFAULT
                    // first, so that checkProjectBeatFile does not skip the load.
                    CreateAction.LOAD_BEAT -> {
                        playerMode = PlayerMode.DEFAULT
                        playerContainerViewController.changePlayerVC(playerMode)
                        checkProjectBeatFile()
                    }
                    CreateAction.CHANGE_BEAT -> {
                        playerContainerViewController.stopCurrentAudio()
                    }
                    else -> {}
                }
            }
        }


    }

    private fun deleteMainBeat() {
        playerContainerViewController.updateAfterMainBeatDeleted()
    }

    /**
     * Tags the bundle by the recording's kind and picks the audio file to analyze: for the main
     * recording, the project's main beat file; for any other recording, the recording's own file.
     */
    private fun generateBPMAndKey(recording: Recording) {
        val extras = Bundle()
        extras.putString(
            ARG_ACTION,
            if (recording is ProjectBeat) ACTION_FROM_PROJECT_BEAT
            else ACTION_AUDIO_PROJECT_RECORDING
        )
        extras.putSerializable(ARG_OBJECT, recording)
        val audioFile: File? = if (recording.isMainRecording)
            project?.getMainBeatFile() else recording.getRecordingFile()
    }

    /**
     * Starts AudioAnalyzeService only when requestPermission() returns true and the beat's device
     * file exists. The bundle carries the import-beat action tag and the BeatAudio itself.
     */
    private fun generateBPMAndKey(beatAudio: BeatAudio) {
        val extras = Bundle()
        extras.putString(ARG_ACTION, ACTION_FROM_IMPORT_BEAT)
        extras.putSerializable(ARG_OBJECT, beatAudio)
        val audioFile: File? = configuration.context.getFileFromDeviceForBeat(beatAudio)
        if (requestPermission() && audioFile != null && audioFile.exists())
            AudioAnalyzeService.startAnalyzingAudio(
                App.getInstance(),
                audioFile.absolutePath,
                extras
            )
    }

    /**
     * The editor is given focus, clicked and then asked for focus in that order; each call is
     * skipped when the lyrics view or its editor is null.
     */
    fun showKeyboard() {
        defaultLyricsViewController.richLyricsView?.getmEditor()?.setFocusOfEditor()
        defaultLyricsViewController.richLyricsView?.getmEditor()?.performClick()
        defaultLyricsViewController.richLyricsView?.getmEditor()?.requestFocus()
    }

    fun projectDeleted() {
        defaultLyricsViewController.projectDeleted()
    }

    fun updateLyrics() {
        defaultLyricsViewController.updateLyricsData()
    }

    companion object {

        private const val TAGG = "REACT_UPDATE_MAIN_CONTR"

        /**
         * ARG_ACTION and ARG_OBJECT are the bundle keys, and the ACTION_ values tell the analysis
         * which kind of object is being sent.
         */
        private const val ARG_ACTION = "ACTION"
        private const val ARG_OBJECT = "OBJECT"
        private const val ACTION_FROM_PROJECT_BEAT = "ACTION_FROM_PROJECT_BEAT"
        private const val ACTION_AUDIO_PROJECT_RECORDING = "ACTION_AUDIO_PROJECT_RECORDING"
        private const val ACTION_FROM_IMPORT_BEAT = "ACTION_FROM_IMPORT_BEAT"
    }

    /**
     * Forwards the volume unchanged to the player container.
     */
    fun setVolume(volume: Float) {
        playerContainerViewController.updatePlayerVolume(volume)
    }


}
