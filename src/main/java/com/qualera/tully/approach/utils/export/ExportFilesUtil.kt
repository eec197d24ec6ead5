/*
 * Implements the export callback by turning export requests into one-time ExportFilesWorker jobs
 * and by building the document-picker intents that let the user choose where files go. The
 * single-file path pairs a source path with a target document uri, and the multiple-file path
 * pairs sources with names inside a chosen directory tree. Enqueueing returns at once; the
 * copying, progress and result notifications all happen in the worker.
 */
package com.qualera.tully.approach.utils.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Pair
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.reactlibrary.interfaces.ExportFilesCallback
import com.qualera.tully.approach.utils.getFileExtension
import com.qualera.tully.approach.utils.getMimeType

class ExportFilesUtil(
    private val ctx: Context
) : ExportFilesCallback {

    /**
     * Enqueued without constraints or unique name, so each call starts a separate export even for
     * the same file.
     */
    override fun exportSingleFile(filePath: String, fileUri: Uri) {
        val exportWorkRequest: WorkRequest =
            OneTimeWorkRequestBuilder<ExportFilesWorker>()
                .setInputData(ExportFilesWorker.createInputSingleFile(filePath, fileUri))
                .build()

        WorkManager
            .getInstance(ctx)
            .enqueue(exportWorkRequest)
    }

    /**
     * Each pair holds the source path first and the output file name second; they are split into
     * two parallel arrays because work Data only stores primitive arrays.
     */
    override fun exportMultipleFiles(filesList: List<Pair<String, String>>, dirUri: Uri) {
        val filesPaths = filesList.map { it.first }
        val filesNames: List<String> = filesList.map { it.second }

        val exportWorkRequest: WorkRequest =
            OneTimeWorkRequestBuilder<ExportFilesWorker>()
                .setInputData(ExportFilesWorker.createInputMultipleFiles(filesPaths.toTypedArray(), filesNames.toTypedArray(), dirUri))
                .build()

        WorkManager
            .getInstance(ctx)
            .enqueue(exportWorkRequest)
    }

    /**
     * Builds a create-document request with the file name prefilled and the mime type derived from
     * its extension.
     */
    override fun prepareSingleIntent(fileName: String): Intent {
        val fileType = getFileExtension(fileName)
        return Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = getMimeType(fileType)
            putExtra(Intent.EXTRA_TITLE, fileName)
        }
    }

    override fun prepareMultipleFilesIntent(): Intent {
        // Lets the user pick a directory tree, used as the destination for the multiple-file
        // export.
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    }
}
