/*
 * Finds the recordings that have no local file, downloads them in one batch through
 * AssetListService and reports the result as actions. Setting recordingList builds the pending
 * list and sets isAllFilesLoaded. downloadDataForRecordings then either shows a progress dialog
 * and starts the download, or reports AllFilesLoaded at once. A local broadcast receiver,
 * registered in init and unregistered in destroy, clears isDownloading and turns the finished or
 * failed broadcast into AllFilesLoaded or CancelDownload. recordingList must be set to a non-null
 * list before downloadDataForRecordings is called, because the pending list is lateinit and
 * reading it unset throws.
 */
package com.qualera.tully.redesign.controller.tracks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.dialogs.TullyProgressDialog
import com.qualera.tully.redesign.model.studio.AssetLoadingModel
import com.qualera.tully.services.download.AssetListService

/**
 * Download controller.
 * Responsible for audios downloading in app.
 * */
class DownloadTracksController(
    configuration: ControllerConfiguration,
    actionListener: (VCAction) -> Unit
) : BaseController(
    configuration,
    actionListener
) {

    var isAllFilesLoaded: Boolean = false
    /**
     * Holds only the recordings whose local file was missing when recordingList was last set, and
     * it is not shrunk as files arrive.
     */
    private lateinit var recordingListWaitedFileDownload: MutableList<AssetLoadingModel>

    /**
     * Stops a second download from starting while one is running, and either broadcast resets it.
     */
    private var isDownloading = false
    /**
     * Set when a download starts here, and the finished broadcast emits AllFilesLoaded only while
     * it is true.
     */
    internal var isCallingFromInside: Boolean = false

    /** Handles download actions */
    private val filesLoadingReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                isDownloading = false

                // Any other action leaves isAllFilesLoaded unchanged and only clears
                // isDownloading.
                if ("asset_list_download_finished" == intent?.action) {
                    isAllFilesLoaded = true

                    if (isCallingFromInside) {
                        actionListener.invoke(AllFilesLoaded)
                    }
                } else if ("asset_list_download_fail" == intent?.action) {
                    isAllFilesLoaded = false

                    // The failure is reported whether or not the download was started by this
                    // controller.
                    actionListener.invoke(CancelDownload)
                }
            }
        }
    }

    init {
        LocalBroadcastManager.getInstance(configuration.context)
            .registerReceiver(filesLoadingReceiver, IntentFilter().apply {
                addAction("asset_list_download_finished")
                addAction("asset_list_download_fail")
            })
    }

    override fun destroy() {
        super.destroy()
        LocalBroadcastManager.getInstance(configuration.context)
            .unregisterReceiver(filesLoadingReceiver)
    }

    var recordingList: List<Recording>? = null
        get() {
            return field
        }
        set(value) {
            /* Collect recordings whose files are missing locally.
             * Initialize files download progress tracking */
            field = value

            if (field != null) {
                /* Recordings that still have to be downloaded */
                try {
                    // For example, three recordings with one file already on disk give two
                    // AssetLoadingModel entries.
                    recordingListWaitedFileDownload = field!!.filter {
                        val trackFile = it.getRecordingFile()
                        !trackFile.exists()
                    }.map {
                        AssetLoadingModel(
                            fileName = it.tid,
                            downloadUrl = it.downloadURL,
                            fileSize = it.size,
                            localFile = it.getRecordingFile()
                        )
                    }.toMutableList()
                    // If building the list throws, the error is printed, and the previous pending
                    // list and flag stay as they were.
                    isAllFilesLoaded = recordingListWaitedFileDownload.isEmpty()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    fun downloadDataForRecordings() {
        if (recordingListWaitedFileDownload.isNotEmpty()) {
            isCallingFromInside = true
            actionListener?.invoke(
                ShowDialog(TullyProgressDialog.newInstance(isNeedToHideCancel = false))
            )
            // The service gets its own ArrayList copy of the pending models.
            downloadFileModel(ArrayList(recordingListWaitedFileDownload))
        } else {
            isAllFilesLoaded = true
            actionListener?.invoke(AllFilesLoaded)
        }
    }

    private fun downloadFileModel(recordingListWaitedFileDownload: ArrayList<AssetLoadingModel>) {
        // While a download is running, a repeated request starts nothing new.
        if (!isDownloading) {
            AssetListService.startDownload(
                context = configuration.context,
                assetList = recordingListWaitedFileDownload
            )
            isDownloading = true
        }
    }
}
