package com.qualera.tully.redesign.controller.studio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.common.getFileFromDeviceForBeat
import com.qualera.tully.redesign.common.getMainBeatFile
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.players.FileLoadedBeat
import com.qualera.tully.redesign.controller.studio.players.FileLoadedRecording
import com.qualera.tully.redesign.controller.studio.players.RemovePlayer
import com.qualera.tully.redesign.controller.studio.players.ShowDialogFragment
import com.qualera.tully.redesign.controller.studio.players.ShowSavedEvent
import com.qualera.tully.redesign.controller.studio.players.UpdateProject
import com.qualera.tully.redesign.dialogs.TullyProgressDialog
import com.qualera.tully.services.download.AssetService
import java.io.File

/**
 * Makes sure the audio a studio plays is on the device: a project's beat, a library beat or a
 * recording. A file already there is answered at once (FileLoadedRecording / FileLoadedBeat);
 * one that is not is downloaded by AssetService behind a TullyProgressDialog and answered when the
 * download finishes (with UpdateProject first for a project beat), or with RemovePlayer when it
 * fails. Audio with no file and no download URL is gone: RemovePlayer(isNeedToDelete = true).
 * Offline, the "saved, will sync" banner is asked for (ShowSavedEvent).
 * A recording chosen elsewhere arrives through createUpdateRecordingIntent's local broadcast.
 */
class LoadingBeatController(
    configuration: ControllerConfiguration,
    private val isCollabProject: Boolean,
    actionListener: (VCAction) -> Unit
) : BaseController(configuration, actionListener) {

    /**
     * Read only for a main recording's file. While this is null, such a recording has no file and
     * goes by its download URL.
     */
    private var project: Project? = null

    /** The answer owed when the running download finishes. */
    private var pending: List<VCAction>? = null

    /**
     * Registered in init and unregistered only in destroy, so every instance must be destroyed.
     */
    private val broadcastManager = LocalBroadcastManager.getInstance(configuration.context)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_UPDATE_RECORDING ->
                    (intent.getSerializableExtra(EXTRA_RECORDING) as? Recording)?.let { checkRecordingFile(it) }
                // pending is cleared before sending, so a later finish or fail broadcast finds
                // nothing and does nothing.
                AssetService.ACTION_DOWNLOAD_FINISHED -> pending?.let { actions ->
                    pending = null
                    actions.forEach { send(it) }
                }
                // A failed download drops the owed actions. RemovePlayer is sent with its default
                // arguments.
                AssetService.ACTION_DOWNLOAD_FAIL -> pending?.let {
                    pending = null
                    send(RemovePlayer())
                }
            }
        }
    }

    init {
        broadcastManager.registerReceiver(receiver, IntentFilter().apply {
            addAction(ACTION_UPDATE_RECORDING)
            addAction(AssetService.ACTION_DOWNLOAD_FINISHED)
            addAction(AssetService.ACTION_DOWNLOAD_FAIL)
        })
    }

    override fun destroy() {
        super.destroy()
        broadcastManager.unregisterReceiver(receiver)
    }

    /** The studio's current project, used for the recordings checked later. */
    fun updateProject(project: Project) {
        this.project = project
    }

    fun checkProjectBeatFile(project: Project) {
        this.project = project
        val beat = project.beat ?: return
        // UpdateProject comes before the load both when the file is already there and after a
        // download.
        check(project.getMainBeatFile(), beat.downloadURL, listOf(UpdateProject, FileLoadedRecording(beat))) {
            AssetService.startDownloadActionForProjectBeat(configuration.context, beat, isCollabProject)
        }
    }

    /** A library beat just given to the project: its copy as the project beat, else the beat itself. */
    fun checkProjectBeatFile(project: Project, beatAudio: BeatAudio) {
        this.project = project
        // This path never sends UpdateProject. A missing copy falls back to the library beat's own
        // file and download.
        if (project.beat != null && project.getMainBeatFile().exists()) {
            send(FileLoadedRecording(project.beat))
        } else {
            checkBeatAudioFile(beatAudio)
        }
    }

    fun checkBeatAudioFile(beatAudio: BeatAudio) {
        check(configuration.context.getFileFromDeviceForBeat(beatAudio), beatAudio.downloadURL, listOf(FileLoadedBeat(beatAudio))) {
            AssetService.startDownloadActionForBeat(configuration.context, beatAudio)
        }
    }

    fun checkRecordingFile(recording: Recording) {
        val file = if (recording.isMainRecording) project?.getMainBeatFile() else recording.getRecordingFile()
        check(file, recording.downloadURL, listOf(FileLoadedRecording(recording))) {
            AssetService.startDownloadActionForRecording(configuration.context, recording, false, isCollabProject)
        }
    }

    /**
     * Order matters. A file on the device wins even offline or without a URL, and an empty URL
     * means deletion before connectivity is checked. Offline, nothing is loaded and no download is
     * owed.
     */
    private fun check(file: File?, downloadUrl: String?, loaded: List<VCAction>, download: () -> Unit) {
        when {
            file != null && file.isFile -> loaded.forEach { send(it) }
            downloadUrl.isNullOrEmpty() -> send(RemovePlayer(isNeedToDelete = true))
            !Utils.isInternetAvailable(configuration.context) -> send(ShowSavedEvent)
            else -> {
                // Set before the download starts, so an early finish broadcast finds it. A second
                // check during a download replaces it, and only the later request is answered.
                pending = loaded
                send(ShowDialogFragment(TullyProgressDialog.newInstance()))
                download()
            }
        }
    }

    private fun send(action: VCAction) {
        actionListener?.invoke(action)
    }

    companion object {
        /**
         * Private, and delivered only through LocalBroadcastManager, where the receiver is
         * registered.
         */
        private const val ACTION_UPDATE_RECORDING = "loading_beat_update_recording"
        private const val EXTRA_RECORDING = "recording"

        /** Asks the open studio's loader to load this recording as the project audio. */
        @JvmStatic
        fun createUpdateRecordingIntent(recording: Recording): Intent =
            Intent(ACTION_UPDATE_RECORDING).putExtra(EXTRA_RECORDING, recording)
    }
}
