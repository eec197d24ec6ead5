/*
 * Runs the track studio screen by wiring four child controllers together: a track list, a player,
 * a downloader and a beat loader. Each child reports events through a lambda that is handled here,
 * either forwarded to a sibling or passed up to actionListener. View-model live data for
 * recordings and beat waves feeds the player, list and downloader, and setting contentView binds
 * the views and starts the first loads. Two shared fields, isNeedToPlay and selectedTrackPosition,
 * record what a play or download request wants, and the AllFilesLoaded handler reads them once
 * downloads finish.
 */
package com.qualera.tully.redesign.controller.tracks

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.qualera.tully.App
import com.qualera.tully.Firebase.Constants
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.common.getFileFromDeviceForBeat
import com.qualera.tully.redesign.common.getMainBeatFile
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.common.removePreviousProjectBeatFile
import com.qualera.tully.redesign.common.createProjectBeatFromAudio
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.LoadingBeatController
import com.qualera.tully.redesign.controller.studio.players.AudioCastType
import com.qualera.tully.redesign.controller.studio.players.FileLoadedRecording
import com.qualera.tully.redesign.controller.studio.players.ShowDialogFragment
import com.qualera.tully.redesign.controller.studio.players.ShowSavedEvent
import com.qualera.tully.redesign.ui.view.SavedEventbar
import com.qualera.tully.redesign.viewmodel.studio.TracksStudioViewModel
import com.qualera.tully.services.AudioAnalyzeService

import java.io.File

import org.apache.commons.io.FilenameUtils

/**
 * The project passed in is mutated in place by beat changes and UpdateProjectAudio, so callers
 * holding the same Project see those changes.
 */
class TrackStudioViewController(configuration: ControllerConfiguration, private val project: Project, private val viewModel: TracksStudioViewModel,actionListener: (VCAction) -> Unit) :
        BaseController(configuration, actionListener) {
    /**
     * Assigned in initViews, so a RecordingAction that arrives before contentView is set would hit
     * an uninitialized lateinit.
     */
    private lateinit var vActiveUIBlock: View

    /**
     * Registers the view-model observers at construction, before contentView is set.
     */
    init {
        observeVM()
    }

    /**
     * Beat-loading events: dialogs go up to the host, a finished beat file is pushed into the
     * list, and ShowSavedEvent shows the offline bar.
     */
    private val loadingBeatController = LoadingBeatController(configuration,false) {
        when (it) {
         is   ShowDialogFragment -> {
               actionListener(it)
            }

            is FileLoadedRecording->{
                // Treats the loaded recording as the project beat, so it must be a ProjectBeat or
                // the cast throws.
                tracksListViewController.updateProjectBeat(it.recording as ProjectBeat)

            }
            is ShowSavedEvent -> showSavedEvent()

        }
    }

    /**
     * Created lazily, so projectBeat is read once, on first access, and later beat changes reach
     * the list through updateProjectBeat or UpdateProjectAudio.
     */
    private val tracksListViewController: TrackListViewController by lazy {
        TrackListViewController(configuration, viewModel,project, projectBeat) {
            when(it){
                is VolumeProgress->{
                    tracksPlayerViewController.updateVolume(it.position,it.progress)
                }
                is VolumeProgressList->{
                    tracksPlayerViewController.updateVolume(it.progressList,it.soloTrackPosition)
                }
                is StartOneTrackAction->{
                    // The chosen position is kept so that AllFilesLoaded can start this track when
                    // a pending download completes.
                    selectedTrackPosition = it.notMutedPosition
                    isNeedToPlay = true
                    // Plays at once if everything is local; otherwise it starts a download only
                    // when the list has its recordings, and in any other case nothing happens.
                    if (downloadTracksController.isAllFilesLoaded) {
                        tracksPlayerViewController.startOneTrack(it.notMutedPosition)

                    } else if (tracksListViewController.isRecordingListInitialized()) {
                        downloadTracksController.downloadDataForRecordings()
                    }
                }
                is ShowSelectedRecording->{
                    tracksPlayerViewController.showSoloRecordingData(
                        it.recordingName,it.hideRecordingName
                    )
                }
                is LoopProgressList->{
                    tracksPlayerViewController.updateDynamicDeltas(
                        it
                    )
                }
                is DragAndDropPlayerUpdate->{
                    tracksPlayerViewController.updatePlayerDragAndDrop(
                        it.fromPosition,
                        it.toPosition
                    )
                }
                is ResetAudio->{
                    tracksPlayerViewController.resetLoop()
                    tracksPlayerViewController.resetAudioController()
                }
                is UpdateProjectAudio->{
                            // The beat is stored on the project before the player is updated, so
                            // the player sees the new beat.
                            project.beat = it.projectBeat
                            tracksPlayerViewController.updateProjectBeat(it)

                            // With the beat removed, the player's current recordings are pushed to
                            // the downloader, player and list so all three hold the same list.
                            if (it.projectBeat == null) {
                                val actualRecordingList = getActualRecordingList()
                                downloadTracksController.recordingList = actualRecordingList
                                tracksPlayerViewController.setRecordings(actualRecordingList)
                                tracksListViewController.updateRecordingData(actualRecordingList)
                            }
                }
                else -> {
                    actionListener(it)
                }
            }
        }
    }
    /**
     * Defaults to true, so the first AllFilesLoaded plays unless a DownloadAudios request cleared
     * this first.
     */
    private var isNeedToPlay: Boolean = true

    private val downloadTracksController: DownloadTracksController by lazy {
        DownloadTracksController(configuration) {
            when(it) {
                is AllFilesLoaded -> {
                    // Once files are local, waves and durations are reloaded from them before any
                    // playback decision.
                    viewModel.loadRecordingsWave(project.id)
                    viewModel.updateRecordingDuration()
                    // isNeedToPlay is set to false by DownloadAudios and back to true by a play
                    // press. After a download-only request, AllFilesLoaded just reports completion
                    // and does not start playback.
                    if(isNeedToPlay){
                        // -1 means no single track was chosen, so the whole mix is toggled. For
                        // example, StartOneTrackAction with position 2 sets the field to 2 and
                        // track 2 starts here.
                        if(selectedTrackPosition == -1) {
                            tracksPlayerViewController.toggleMedia()
                        }else{
                            tracksPlayerViewController.startOneTrack(selectedTrackPosition)
                        }
                    }else{
                        tracksPlayerViewController.allFileLoaded()
                    }
                }
                is CancelDownload->{
                    tracksPlayerViewController.cancelDownload()
                }
                else -> {
                    actionListener(it)
                }
            }

        }
    }

    /**
     * -1 means "whole mix"; StartOneTrackAction sets a track index and PlayMediaClick puts it back
     * to -1.
     */
    private var selectedTrackPosition= -1
    /**
     * A non-null view binds the child views and then requests beat waves and recordings. Setting
     * null only stores null and does not unbind anything.
     */
    var contentView: View? = null
        set(value) {
            field = value
            value?.let {
                initViews(it)
                loadMainBeatWave()
            }
        }

   /**
    * Shows the offline sync bar only when there is no connection and a content view exists; when
    * online, nothing is shown.
    */
   private fun showSavedEvent() {
         if (!Utils.isInternetAvailable(configuration.context)) {
             contentView?.let {
                 SavedEventbar.make(it,"No internet connection. Syncing will\n continue when you are online.",true)?.show()
         }

        }
    }

    private val tracksPlayerViewController: TracksPlayerViewController by lazy {
        TracksPlayerViewController(configuration, project, viewModel) {
            when (it) {
                is PlayMediaClick -> {
                    // The main play button asks for the whole mix, so a track chosen earlier is
                    // forgotten and AllFilesLoaded toggles the mix.
                    selectedTrackPosition = -1
                    isNeedToPlay = true
                    if (downloadTracksController.isAllFilesLoaded) {
                        tracksPlayerViewController.toggleMedia()
                    } else if (tracksListViewController.isRecordingListInitialized()) {
                        downloadTracksController.downloadDataForRecordings()
                    }
                }
                is RecordingAction-> {
                    // Shows the UI block over the list while recording and hides it afterwards,
                    // then the action still goes up to the host.
                    if(it.isRecording){
                        vActiveUIBlock.show()
                    }else{
                        vActiveUIBlock.hide()
                    }
                    actionListener(it)
                }
                is LoopToggle -> tracksListViewController.loopToggle()
                is ShowSavedEvent -> showSavedEvent()
                is StartFromFirst -> tracksListViewController.startFromFirst()
                is DownloadAudios -> {
                          // Clearing the flag makes AllFilesLoaded call allFileLoaded instead of
                          // playing. selectedTrackPosition is left as it was.
                          isNeedToPlay = false
                          if (downloadTracksController.isAllFilesLoaded) {
                              tracksPlayerViewController.allFileLoaded()
                          } else if (tracksListViewController.isRecordingListInitialized()) {
                              downloadTracksController.downloadDataForRecordings()
                          }
                }
                else -> {
                    actionListener(it)
                }
            }
        }
    }

    /**
     * Replaces the project beat with a picked audio file. When no local file exists and the device
     * is offline, it only shows a toast. When a local file exists, the old beat file is removed, a
     * new beat is created, the file is copied over the main beat file and the assets are updated.
     * The beat loader is then asked to check the beat in both the online and the local case.
     */
    fun changeProjectBeat(audioFile: BeatAudio) {
        val fileFromDeviceForBeat = configuration.context.getFileFromDeviceForBeat(audioFile)
        if ((fileFromDeviceForBeat == null || !fileFromDeviceForBeat.exists()) && !Utils.isInternetAvailable(
                configuration.context
            )
        ) {
            Toast.makeText(
                configuration.context,
                configuration.getString(R.string.internet_not_available),
                Toast.LENGTH_LONG
            ).show()
        } else {
            fileFromDeviceForBeat?.let {
                if (it.exists()) {
                    project.removePreviousProjectBeatFile()
                    ReactEventHelper.sendEventAnalytics("Import_Beat_Studio", null)
                    project.createProjectBeatFromAudio(audioFile)
                    // Played and checked from the asset folder under the new beat's name.
                    project.beat.localPath = it.copyTo(project.getMainBeatFile(), true).absolutePath
                    ReactJSHelper().updateProjectAssets(project,project.beat,true)
                }
            }
            // Also runs when the device is online but no local file exists, so the loader sees the
            // beat in every case except the offline toast.
            loadingBeatController.checkProjectBeatFile(project, audioFile)
        }
    }

     /**
      * Updates both the list entry and the player's solo title, with the name shown, so the two
      * stay in step.
      */
     fun renameNewValue(newValue: String?) {
         tracksListViewController.renameRecording(newValue)
         tracksPlayerViewController.showSoloRecordingData(newValue,false)
     }

    /**
     * Null when the project has no beat or the beat is neither on disk nor downloadable. For
     * example, a beat with no main file and a null downloadURL gives null.
     */
    private val projectBeat: ProjectBeat?
        get() = if (project.beat != null && isProjectBeatAvailable) {
            project.beat
        } else {
            null
        }

    private val isProjectBeatAvailable: Boolean
        get() = if (project.getMainBeatFile().exists() || project.beat?.downloadURL != null) {
            true
        } else false

    /**
     * The base class handles the result first, then the player receives the same request code and
     * grants.
     */
    override fun permissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.permissionResult(requestCode, permissions, grantResults)
        tracksPlayerViewController.permissionResult(requestCode,permissions,grantResults)
    }

    fun mediaPause() {
        tracksPlayerViewController.mediaPause()
    }

    fun updateRecordingDeltas(mergedRecordingListWithEffects: ArrayList<Recording>) {
        tracksPlayerViewController.updateRecordingDeltas(
            mergedRecordingListWithEffects
        )
    }

    fun getActualProjectBeat(): ProjectBeat? {
        return tracksPlayerViewController.actualProjectBeat
    }

    fun getActualRecordingList(): List<Recording> {
        return tracksPlayerViewController.actualRecordingList
    }

    /**
     * Delegates to the player, which holds the current mute state of each track.
     */
    fun isAllRecordingMute(): Boolean {
        return tracksPlayerViewController.isAllRecordinsAreMute()
    }

    fun castAudioToType(type: AudioCastType) {
        castAudio(type)
    }

    private fun observeVM() {
        viewModel.projectBeatWavesLiveData.observeByLambda(configuration.viewLifecycleOwner){
            val waveData = it.first
            // Valid cached wave data is put straight on the beat. Otherwise the waveform is
            // generated from the local audio, once permission is granted.
            if(waveData?.isValid() == true){
                    project.beat.waveData = waveData.waves

            }else{
                try {
                    if (requestPermission()) {

                        project.beat?.let { beat ->

                            if (beat.localPath == null) {
                                // If no localPath is set, it falls back to the beat's recording
                                // file when that file exists on disk.
                                val recordingFile = beat.getRecordingFile()
                                if (recordingFile.exists()) {
                                    beat.localPath = recordingFile.absolutePath
                                }
                            }

                            if (File(beat.localPath).exists()) {
                                // The analysis is posted 200 ms later on the handler's looper
                                // instead of running inside the observer callback.
                                Handler().postDelayed(
                                    {
                                        AudioAnalyzeService.getProjectAudioWaveForm(configuration.context, beat)
                                    },
                                    200
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        viewModel.recordingsLiveData.observeByLambda(configuration.viewLifecycleOwner){
            // Recording updates are ignored while recording, so the player's list is not replaced
            // mid-take.
            if(!tracksPlayerViewController.isRecording) {
              val  handler = Handler()
                // Posted to the handler. The downloader gets the list before the player and the
                // list controller, and the wave reload is requested last.
                handler.post { kotlin.run {
                    downloadTracksController.recordingList = it
                    tracksPlayerViewController.setRecordings(it)
                    tracksListViewController.updateRecordingData(it)
                    viewModel.loadRecordingsWave(project.id)
                }}


            }
        }
    }

    /**
     * Both requests return through the observers registered in observeVM.
     */
    private fun loadMainBeatWave(){
        viewModel.loadBeatWaves(project.beat)
        viewModel.loadRecordings(project.id)
    }


    /**
     * Reading the child controllers here creates the lazy instances if they do not exist yet,
     * before their views are assigned.
     */
    private fun initViews(contentView: View) {

        vActiveUIBlock = contentView.findViewById(R.id.fst_list_ui_block)

        tracksListViewController.tracksList = contentView.findViewById(R.id.fst_recycler)
        tracksPlayerViewController.vPlayerContainer = contentView.findViewById<LinearLayout>(R.id.fst_player_container)

    }

    /**
     * Like changeProjectBeat, but it copies to a timestamped asset name, clears the stored beat
     * waves and saves the project. Any non-null device file leads into uploadProjectBeat, which
     * itself checks that the file exists before copying.
     */
    fun updateProjectAudio(audioFile: BeatAudio) {
        val fileFromDeviceForBeat =
            configuration.context.getFileFromDeviceForBeat(audioFile)
        if ((fileFromDeviceForBeat == null || !fileFromDeviceForBeat.exists()) && !Utils.isInternetAvailable(
                configuration.context
            )
        ) {
            Toast.makeText(
                configuration.context,
                configuration.getString(R.string.internet_not_available),
                Toast.LENGTH_LONG
            ).show()
        } else {
            fileFromDeviceForBeat?.also {
                project.removePreviousProjectBeatFile()
                viewModel.removeBeatWaves()
                uploadProjectBeat(audioFile)
                viewModel.updateProject(project)
            }
            loadingBeatController.checkProjectBeatFile(project, audioFile)
        }
    }

    private fun uploadProjectBeat(audioFile: BeatAudio) {
        // The name is the current millis plus the source extension. For example, "loop.mp3" at
        // millis 123456 gives "123456.mp3", so each new beat gets a fresh file name.
        val newFileName:String = (System.currentTimeMillis().toString() + "." + FilenameUtils.getExtension(
            audioFile.filename
        ))
        project.createProjectBeatFromAudio(audioFile,newFileName)
        val tempFile = File(
            Utils.getDirectory(App.getInstance(), Constants.ASSET_FOLDER),
            newFileName
        )
        val fileFromDeviceForBeat =
            configuration.context.getFileFromDeviceForBeat(audioFile)
        fileFromDeviceForBeat?.let {
            if (it.exists()) {
                fileFromDeviceForBeat.copyTo(tempFile, true)
            }
        }



        // localPath, assets and waves are updated only when the copy produced the temp file;
        // otherwise the new beat keeps no local path.
        if (tempFile.exists()) {
            project.beat?.let {

                it.localPath = tempFile.absolutePath
                ReactJSHelper().updateProjectAssets(project, it, true)
                viewModel.loadBeatWaves(it,false)
            }
        }
    }

    /**
     * Applies one volume to every track through the player.
     */
    fun setVolume(volume: Int) {
        tracksPlayerViewController.updateVolumeForAll(volume)
    }


}
