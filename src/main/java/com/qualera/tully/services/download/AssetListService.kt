/*
 * Runs lists of asset downloads in a foreground service that is driven by intents from the
 * companion helpers. A start intent queues each usable asset in TullyDownloadManager. Its
 * callbacks keep a shared byte map, the progress notification and local broadcasts up to date, and
 * they count down pendingDownloads until the finish broadcast and stop. A failure or cancel
 * deletes every tracked local file, broadcasts failure and stops the service. Counters and tracked
 * files add up across start intents and are never reset.
 */
package com.qualera.tully.services.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.qualera.tully.R
import com.qualera.tully.redesign.manager.TullyDownloadManager
import com.qualera.tully.redesign.model.service.NotificationModel
import com.qualera.tully.redesign.model.studio.AssetLoadingModel
import com.qualera.tully.services.TullyForegroundService
import java.io.File

class AssetListService : TullyForegroundService() {

    private var assetList: ArrayList<AssetLoadingModel>? = null
    private var totalFilesSize = 0L
    /**
     * This counts queued downloads whose success callback has not yet run. The service finishes
     * only when this count reaches zero inside the success callback.
     */
    internal var pendingDownloads = 0
    /**
     * This is set once stopService runs. After that, downloadAction queues nothing from a later
     * start intent.
     */
    private var isStopped = false

    companion object {
        const val ACTION_DOWNLOAD_FINISHED = "asset_list_download_finished"
        const val ACTION_DOWNLOAD_FAIL = "asset_list_download_fail"
        const val ACTION_DOWNLOAD_PROGRESS = "asset_list_download_progress"

        private const val DOWNLOAD_NOTIFICATION_ID = 1

        private const val MAX_PROGRESS_VALUE = 100

        private const val LOADING_LIST = "loading_list"
        private const val ACTION_LOADING_START = "action_start"
        private const val ACTION_LOADING_CANCEL = "action_cancel"

        fun startDownload(context: Context, assetList: ArrayList<AssetLoadingModel>) {
            val intent = Intent(context, AssetListService::class.java).apply {
                action = ACTION_LOADING_START
                putParcelableArrayListExtra(LOADING_LIST, assetList)
            }

            ContextCompat.startForegroundService(context, intent)
        }

        fun cancelDownload(context: Context) {
            val intent = Intent(context, AssetListService::class.java).apply {
                action = ACTION_LOADING_CANCEL
            }

            // Cancel also goes through startForegroundService, so the base onStartCommand promotes
            // the service before cancelAction runs.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * This is built lazily on first access from the base class, with 0 progress. It reads
     * channelId, which onCreate has already set by then.
     */
    override val notificationModel by lazy {
        NotificationModel(
            R.string.download_service_channel_name,
            DOWNLOAD_NOTIFICATION_ID,
            createNotification(0)
        )
    }

    private val downloadManager by lazy {
        // Failure and cancel both call abortOperation(true), so a cancel also deletes files and
        // sends ACTION_DOWNLOAD_FAIL. Each progress callback posts under the same notification id,
        // replacing the foreground notification.
        TullyDownloadManager(
            failure = { message ->
                message?.let {
                    // The toast is posted to the main looper, so it can be shown whatever thread
                    // calls the failure callback.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(applicationContext, it, Toast.LENGTH_LONG).show()
                    }
                }
                abortOperation(true)
            },
            canceled = {
                abortOperation(true)
            }, progress = { fileName, bytesTransferred, _ ->
                val progress = calculateProgress(fileName, bytesTransferred)
                //Update UI
                val notification = createNotification(progress)

                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.notify(DOWNLOAD_NOTIFICATION_ID, notification)

                LocalBroadcastManager.getInstance(this).sendBroadcast(createProgressIntent(progress))
            }, success = {
                Log.e("DOWNLOAD_SERVICE", "size - $pendingDownloads")
                pendingDownloads -= 1
                if (pendingDownloads == 0) {
                    // This runs only for the last outstanding success. For example, with three
                    // files queued, the third success moves the count from 1 to 0.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(createFinishIntent())
                    stopService()
                }
            }
        )
    }

    private val fileList = mutableListOf<File>()
    /**
     * Entries are keyed by fileName. Two assets with the same name share one entry, so their
     * reported bytes overwrite each other.
     */
    private val loadProgressMap = HashMap<String, Long>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The super call comes first, so startForeground runs before the action is handled.
        val result = super.onStartCommand(intent, flags, startId)

        intent?.action?.let {
            when (it) {
                ACTION_LOADING_START -> {
                    assetList = intent?.getParcelableArrayListExtra(LOADING_LIST)
                    // A second start adds to pendingDownloads, totalFilesSize, fileList and the progress
                    // map instead of replacing them.
                    downloadAction()
                    // A list with nothing to download finishes at once.
                    if (pendingDownloads == 0) abortOperation()
                }
                ACTION_LOADING_CANCEL -> {
                    cancelAction()
                }
            }
        }

        return result
    }

    internal fun stopService() {
        isStopped = true
        // Passing true also removes the progress notification.
        stopForeground(true)
        stopSelf()
    }

    private fun deleteAllFiles() {
        if (fileList.isNotEmpty()) {
            // Only files that still exist are deleted. Clearing the list keeps a later abort from
            // repeating the work.
            fileList.filter { it.exists() }.forEach {
                it.delete()
            }
            fileList.clear()
        }
    }

    internal fun createNotification(currentProgress: Int): Notification {
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.download_service_notification_title))
            .setProgress(MAX_PROGRESS_VALUE, currentProgress, false)
            .setSmallIcon(R.drawable.ic_notification_small_default)
            .build()
    }

    private fun downloadAction() {
        assetList?.forEach {
            // Assets without a URL or file name are skipped and not counted, so they never hold up
            // the finish.
            if (!isStopped && it.downloadUrl != null && it.fileName != null) {
                // Each file starts at zero so the sum covers every queued file from the beginning.
                // Only queued files are counted, as each reports success once.
                pendingDownloads += 1
                loadProgressMap[it.fileName!!] = 0L
                totalFilesSize += it.fileSize
                it.localFile?.let { file -> fileList.add(file) }
                downloadManager.downloadFile(it.downloadUrl, it.localFile, null)
            }
        }
    }

    private fun cancelAction() {
        downloadManager.cancelTasks()
        // With no download tracked there is no task to end the service, so the cancel ends it.
        if (fileList.isEmpty()) stopService()
    }

    /**
     * This method both writes the map and sums it, so the calls are synchronized to keep progress
     * callbacks on other threads from interleaving.
     */
    @Synchronized
    internal fun calculateProgress(fileName: String, bytesTransferred: Long): Int {
        loadProgressMap[fileName] = bytesTransferred
        // For example, with a total of 2000 and the map holding 500 and 1000, 1500 / 2000 × 100
        // gives 75. If the total is 0, the double division gives NaN (which becomes 0) or infinity
        // (which becomes Int.MAX_VALUE).
        return (loadProgressMap.values.sum().toDouble() / totalFilesSize.toDouble() * 100.0).toInt()
    }

    internal fun createProgressIntent(currentProgress: Int): Intent {
        return Intent(ACTION_DOWNLOAD_PROGRESS).apply {
            // Values above the maximum, such as the Int.MAX_VALUE case, are sent as 100.
            putExtra("current_progress", if (currentProgress >= MAX_PROGRESS_VALUE) MAX_PROGRESS_VALUE else currentProgress)
        }
    }

    internal fun createFinishIntent() = Intent(ACTION_DOWNLOAD_FINISHED)
    private fun createFailedIntent() = Intent(ACTION_DOWNLOAD_FAIL)

    /**
     * The default false sends the finish broadcast instead. onStartCommand uses that when a start
     * list queued nothing.
     */
    internal fun abortOperation(withFail: Boolean = false) {
        deleteAllFiles()
        if (withFail) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(createFailedIntent())
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(createFinishIntent())
        }
        stopService()
    }
}
