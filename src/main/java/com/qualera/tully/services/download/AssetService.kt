/*
 * Runs a foreground Android service that downloads one audio asset (a beat, a project beat or a
 * recording) into a local app directory. It reports progress through a notification and local
 * broadcasts. Companion helpers pack the URL, directory, filename and optional display name into
 * an intent and start the service with a download or cancel action, and onStartCommand dispatches
 * on that action. The lazily built download manager drives the rest through callbacks: progress
 * updates the notification and broadcasts a percentage, and success broadcasts finish and stops.
 * Failure or cancel deletes the file, broadcasts fail and stops. localFile and shouldPlay hold
 * per-request state that each new intent overwrites.
 */
package com.qualera.tully.services.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.common.getFileDirForAudio
import com.qualera.tully.redesign.enums.AssetType
import com.qualera.tully.redesign.manager.TullyDownloadManager
import com.qualera.tully.redesign.model.service.NotificationModel
import com.qualera.tully.services.TullyForegroundService

import java.io.File

import org.apache.commons.io.FilenameUtils

class AssetService : TullyForegroundService() {

    companion object {
        const val ACTION_DOWNLOAD_PROGRESS = "asset_action_download_progress"
        const val ACTION_DOWNLOAD_FINISHED = "asset_action_download_finished"
        const val ACTION_DOWNLOAD_FAIL = "asset_action_download_fail"

        const val EXTRA_SHOULD_PLAY = "should_play"
        const val EXTRA_FAIL_MESSAGE = "fail_message"

        /**
         * Shared across instances and readable from outside, but set only by the failure callback;
         * a failure that reports null leaves the previous message in place.
         */
        var failMessage = "fail"
            private set

        private const val ACTION_DOWNLOAD = "action_download"
        private const val ACTION_CANCEL = "action_cancel"

        /**
         * Percentage scale used both as the notification bar maximum and as the cap on broadcast
         * progress.
         */
        private const val MAX_PROGRESS_VALUE = 100

        private const val DOWNLOAD_NOTIFICATION_ID = 323

        private const val EXTRA_FILE_URL = "file_url"
        private const val EXTRA_FILE_DIR = "file_dir"
        private const val EXTRA_FILENAME = "filename"
        private const val EXTRA_LOCAL_FILENAME = "local_filename"

        @JvmStatic
        fun startDownloadActionForBeat(
            context: Context,
            beatAudio: BeatAudio,
            isNeedDownload: Boolean = false
        ) {
            val downloadUrl = Utils.getDownloadUrlOfAudio(beatAudio)
            val fileDir = getFileDirForAudio(AssetType.BEAT, null, null)
            val fileName = Utils.getFileNameBasedOnSettingOfAudio(beatAudio)
            // A display name is built only when isNeedDownload is set, from the title plus the
            // stored file's extension; for example, title "Night" and file "abc.mp3" give
            // "Night.mp3".
            val localFileName =
                if (isNeedDownload) "${beatAudio.title}.${FilenameUtils.getExtension(fileName)}" else null
            serviceActionDownload(
                context,
                downloadUrl,
                fileDir,
                fileName,
                localFileName
            )
        }

        fun startDownloadActionForProjectBeat(
            context: Context,
            projectBeat: ProjectBeat,
            isCollabProject: Boolean = false
        ) {
            val downloadUrl = projectBeat.downloadURL
            val fileDir = getFileDirForAudio(AssetType.PROJECT_BEAT, projectBeat.projectId, null)
            val fileName = projectBeat.tid
            // Project beats never pass a display name, so downloadFile receives null for it.
            serviceActionDownload(
                context,
                downloadUrl,
                fileDir,
                fileName,
                null
            )
        }

        @JvmStatic
        fun startDownloadActionForRecording(
            context: Context, recording: Recording, isNeedDownload: Boolean = false,
            isCollabProject: Boolean = false
        ) {
            val downloadUrl = recording.downloadURL
            val fileDir = getFileDirForAudio(AssetType.RECORDING, recording.projectId, null)
            val fileName = recording.tid
            // Same naming rule as for beats, but using the recording's name; the file lands under
            // the recording's project directory.
            val localFileName =
                if (isNeedDownload) "${recording.name}.${FilenameUtils.getExtension(fileName)}" else null
            serviceActionDownload(
                context,
                downloadUrl,
                fileDir,
                fileName,
                localFileName
            )
        }

        @JvmStatic
        fun serviceActionCancel(context: Context) {
            startServiceWithAction(
                context,
                Intent(context, AssetService::class.java),
                ACTION_CANCEL
            )
        }

        private fun serviceActionDownload(
            context: Context,
            downloadUrl: String,
            fileDir: String,
            fileName: String,
            localFileName: String?,
            shouldPlay: Boolean = false
        ) {
            val intent = Intent(context, AssetService::class.java).apply {
                putExtra(EXTRA_FILE_URL, downloadUrl)
                putExtra(EXTRA_FILE_DIR, fileDir)
                putExtra(EXTRA_FILENAME, fileName)
                putExtra(EXTRA_LOCAL_FILENAME, localFileName)
                // The starters above never pass shouldPlay, so it travels with its default of
                // false.
                putExtra(EXTRA_SHOULD_PLAY, shouldPlay)
            }
            startServiceWithAction(
                context,
                intent,
                ACTION_DOWNLOAD
            )
        }

        private fun startServiceWithAction(context: Context, serviceIntent: Intent, action: String) {
            serviceIntent.action = action
            // On API 26 and up this uses startForegroundService, which obliges the service to
            // enter the foreground promptly; below that it is a plain startService.
            ContextCompat.startForegroundService(context, serviceIntent)
        }
    }

    private var shouldPlay = false

    /**
     * Built with progress 0, so the first notification shows an empty bar.
     */
    override val notificationModel: NotificationModel by lazy {
        NotificationModel(
            R.string.download_service_channel_name,
            DOWNLOAD_NOTIFICATION_ID,
            createNotification(0)
        )
    }

    private val downloadManager by lazy {
        // Each callback ends the service's work: success broadcasts finish and stops, while
        // failure and cancel go through abortOperation. The progress callback turns bytes into a
        // percentage, for example 250 of 1000 gives 25, and posts it to both the notification and
        // a broadcast.
        TullyDownloadManager(
            failure = { failMessage: String? ->
                failMessage?.let {
                    // A null failure message skips both storing and the toast, but the operation
                    // is still aborted.
                    AssetService.failMessage = it
                    // The toast is posted to the main looper so it is shown correctly even when
                    // the failure callback arrives on another thread.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(applicationContext, it, Toast.LENGTH_SHORT).show()
                    }
                }
                abortOperation()
            },
            canceled = {
                abortOperation()
            },
            progress = { _, currentLength, length ->
                val progress = ((currentLength.toDouble() / length) * 100).toInt()
                val notification = createNotification(progress)
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(
                    DOWNLOAD_NOTIFICATION_ID,
                    notification
                )
                val broadcastIntent = createProgressIntent(progress)
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
            },
            success = {
                LocalBroadcastManager.getInstance(this).sendBroadcast(createFinishIntent())
                stopService()
            }
        )
    }

    /**
     * Target of the tracked download; null means no download is tracked. downloadAction sets it
     * and stopService clears it.
     */
    private var localFile: File? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The base class's status is returned unchanged; intents with a null or unrecognised
        // action do nothing else.
        val startStatus = super.onStartCommand(intent, flags, startId)

        if (intent != null && intent.action != null) {
            // Read from every actioned intent, so a cancel intent, which carries no such extra,
            // resets it to false.
            shouldPlay = intent.getBooleanExtra(EXTRA_SHOULD_PLAY, false)
            when (intent.action) {
                ACTION_DOWNLOAD -> {
                    downloadAction(intent)
                }
                ACTION_CANCEL -> {
                    cancelAction()
                }
            }
        }

        return startStatus
    }

    private fun downloadAction(intent: Intent) {
        val fileDirectory = intent.getStringExtra(EXTRA_FILE_DIR)
        val filename = intent.getStringExtra(EXTRA_FILENAME)
        val url = intent.getStringExtra(EXTRA_FILE_URL)

        // If any required extra is missing, the request is dropped and localFile keeps its earlier
        // value.
        if (fileDirectory != null && filename != null && url != null) {
            // Assigned before the download starts, so a failure or cancel callback can find and
            // delete the file.
            localFile = createLocalFile(fileDirectory, filename)

            downloadManager.downloadFile(
                url,
                localFile,
                intent.getStringExtra(EXTRA_LOCAL_FILENAME)
            )
        }
    }

    private fun cancelAction() {
        downloadManager.cancelTasks()
        // With no download tracked there is no task to end the service, so the cancel ends it.
        if (localFile == null) stopService()
    }

    private fun createLocalFile(fileDirectory: String, filename: String): File {
        return File(Utils.getDirectory(this, fileDirectory), filename)
    }

    /**
     * Does nothing when no file is tracked or the file is absent; the result of the delete is
     * ignored.
     */
    private fun deleteFile() {
        localFile?.let {
            if (it.exists()) it.delete()
        }
    }

    internal fun createNotification(currentProgress: Int): Notification {

        // channelId comes from the base service; the bar is determinate, with a maximum of
        // MAX_PROGRESS_VALUE.
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.download_service_notification_title))
            .setProgress(MAX_PROGRESS_VALUE, currentProgress, false)
            .setSmallIcon(R.drawable.ic_notification_small_default)
            .build()
    }

    internal fun createProgressIntent(currentProgress: Int): Intent {
        val intent = Intent(
            ACTION_DOWNLOAD_PROGRESS
        )
        // Progress is clamped, so a computed 104 is sent as 100; values below the cap pass through
        // unchanged.
        intent.putExtra(
            "current_progress",
            if (currentProgress >= MAX_PROGRESS_VALUE) MAX_PROGRESS_VALUE else currentProgress
        )
        return intent
    }

    internal fun createFinishIntent(): Intent {
        return Intent(
            ACTION_DOWNLOAD_FINISHED
        ).apply {
            // Carries the shouldPlay flag read from the most recent actioned intent.
            putExtra(EXTRA_SHOULD_PLAY, shouldPlay)
        }
    }

    private fun createFailedIntent(): Intent {
        return Intent(ACTION_DOWNLOAD_FAIL).apply {
            // Reads the shared failMessage, so a failure that reported null broadcasts whatever
            // message was stored before.
            putExtra(EXTRA_FAIL_MESSAGE, failMessage)
        }
    }

    internal fun stopService() {
        // Cleared first, so a later cancel sees that nothing is tracked and stops the service
        // itself.
        localFile = null
        // Passing true also removes the progress notification.
        stopForeground(true)
        stopSelf()
    }

    internal fun abortOperation() {
        // The file must be deleted before stopService runs, because stopService clears localFile
        // and would leave the file in place.
        deleteFile()
        LocalBroadcastManager.getInstance(this).sendBroadcast(createFailedIntent())
        stopService()
    }
}
