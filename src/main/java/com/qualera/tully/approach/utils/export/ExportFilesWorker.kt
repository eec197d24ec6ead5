/*
 * Runs an export in WorkManager: it promotes itself to a foreground job, then copies either one
 * file to a target uri or several files into a target directory through the injected copier. Input
 * arrives as Data built by the companion factories, keyed by the constants there. After copying it
 * posts a stopped, success or failure notification tagged with the work id. A stop request calls
 * onStopped, which interrupts the copier and makes the loop leave before the next file.
 */
package com.qualera.tully.approach.utils.export

import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.qualera.tully.approach.utils.DocumentFileCopier
import com.qualera.tully.approach.utils.NotificationsUtil
import com.qualera.tully.approach.utils.getFileNameFromPath
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Exports either a single file to a destination uri or several files into a destination
 * directory, showing a foreground progress notification while it runs.
 */
class ExportFilesWorker(
    appContext: Context, workerParams: WorkerParameters
) : Worker(appContext, workerParams), KoinComponent {

    /**
     * Resolved lazily from Koin on first use.
     */
    private val notificationsUtil by inject<NotificationsUtil>()
    private val docFileCopier by inject<DocumentFileCopier>()

    companion object {

        private const val TAGG = "exportfileslog"
        private const val INPUT_SINGLE_FILE_PATH = "single_file_path"
        private const val INPUT_SINGLE_FILE_OUT_URI = "single_file_out_uri"
        private const val INPUT_MULTIPLE_FILES_PATHS = "multiple_files_paths"
        private const val INPUT_MULTIPLE_FILES_NAMES = "multiple_files_names"
        private const val INPUT_FILES_DIR = "files_dir"

        // Data holds no Uri type, so uris travel as strings and are parsed back in doWork.
        fun createInputSingleFile(filePath: String, fileDestUri: Uri): Data {
            return Data.Builder()
                .putString(INPUT_SINGLE_FILE_PATH, filePath)
                .putString(INPUT_SINGLE_FILE_OUT_URI, fileDestUri.toString())
                .build()
        }

        fun createInputMultipleFiles(filePaths: Array<String>, fileNames: Array<String>, destDirUri: Uri): Data {
            return Data.Builder()
                .putStringArray(INPUT_MULTIPLE_FILES_PATHS, filePaths)
                .putStringArray(INPUT_MULTIPLE_FILES_NAMES, fileNames)
                .putString(INPUT_FILES_DIR, destDirUri.toString())
                .build()
        }
    }

    override fun doWork(): Result {

        // Called first so the progress notification and foreground state are requested before any
        // copying starts; the returned future is not awaited.
        setupNotification()

        val inputSingleFilePath = inputData.getString(INPUT_SINGLE_FILE_PATH)
        // Strings that URLUtil accepts as URLs, such as content or file ones, are parsed as they
        // are; anything else is taken as a local path, so "/sdcard/a.txt" becomes a file uri.
        val singleFileSourcePath = inputSingleFilePath?.let {
            if (URLUtil.isValidUrl(it)) Uri.parse(it) else Uri.fromFile(File(it))
        }
        val singleFileDestUri = inputData.getString(INPUT_SINGLE_FILE_OUT_URI)?.let { Uri.parse(it) }

        val multipleFilesPaths = inputData.getStringArray(INPUT_MULTIPLE_FILES_PATHS)
        val multipleFilesNames = inputData.getStringArray(INPUT_MULTIPLE_FILES_NAMES)
        val filesDirUri = inputData.getString(INPUT_FILES_DIR)?.let { Uri.parse(it) }

        return try {
            // The single and multiple branches are independent checks; input from the two
            // factories fills only one set of keys, so only one branch runs.
            if (singleFileSourcePath != null && singleFileDestUri != null) {
                saveSingleFile(singleFileSourcePath, singleFileDestUri)
            }

            // Needs a directory and non-empty arrays; an empty name list skips the batch even
            // though saveMultipleFiles could fall back to path names.
            if (filesDirUri != null && multipleFilesNames?.isNotEmpty() == true && multipleFilesPaths?.isNotEmpty() == true) {
                saveMultipleFiles(multipleFilesPaths, multipleFilesNames, filesDirUri)
            }

            // A stop is still reported as Result.success, with only the notification telling it
            // apart.
            if (isStopped) {
                notificationsUtil.notifyExportStopped(id.toString())
            } else {
                notificationsUtil.notifyExportSuccess(id.toString())
            }

            Result.success()
        } catch (error: Throwable) {
            Log.e(TAGG, "Error saving files.", error)
            notificationsUtil.notifyExportFailure(id.toString())
            Result.failure()
        }
    }

    private fun saveSingleFile(fileSourcePath: Uri, fileDestUri: Uri) {
        docFileCopier.copyDocumentFile(fileSourcePath, fileDestUri)

        if (isStopped) {
            Log.i(TAGG, "Exporting single file STOPPED $fileSourcePath")
        } else {
            Log.i(TAGG, "Exported single file $fileSourcePath")
        }
    }

    /**
     * Copies the files one by one, falling back to the name in the path when no name is given.
     */
    private fun saveMultipleFiles(filePaths: Array<String>, fileNames: Array<String>, destDirUri: Uri) {
        // Example: three paths and names ["a", null-free] of size 1 give "a" for index 0 and the
        // path-derived names for indexes 1 and 2.
        filePaths.forEachIndexed { index, path ->
            // Skip the remaining files once the worker has been stopped.
            if (isStopped) {
                Log.w(TAGG, "Exporting files has been stopped at $index")
                // A non-local return out of the inline forEachIndexed, so it leaves
                // saveMultipleFiles entirely, not only this iteration.
                return
            }

            // getOrNull covers a names array shorter than the paths array.
            val fileName: String = fileNames.getOrNull(index) ?: getFileNameFromPath(path)
            // Plain paths become file uris, as for the single file.
            val fromUri = if (URLUtil.isValidUrl(path)) Uri.parse(path) else Uri.fromFile(File(path))

            docFileCopier.saveFileIntoDir(fromUri, fileName, destDirUri)

            Log.i(TAGG, "Exported file in batch $fileName")
        }
    }

    override fun onStopped() {
        super.onStopped()
        // Runs on a stop request, so the copy in progress is interrupted instead of finishing
        // before the loop's isStopped check.
        docFileCopier.interruptCurrentCopy()
        Log.w(TAGG, "Exporting files worker stop requested")
    }

    // -----------------------------------------------------------------------------------------
    // Foreground info
    // -----------------------------------------------------------------------------------------

    private fun setupNotification() {
        setForegroundAsync(createForeGroundInfo())
    }

    private fun createForeGroundInfo(): ForegroundInfo {
        val notification = notificationsUtil.createFileExportNotification(id)
        // The data sync type is the foreground service type passed for this job, and the fixed
        // progress id means one progress notification is shared by all exports.
        return ForegroundInfo(NotificationsUtil.NOTIFICATION_ID_EXPORT_PROGRESS, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

}
