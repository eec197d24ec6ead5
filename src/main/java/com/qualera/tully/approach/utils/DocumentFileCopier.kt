/*
 * Copies content between Android document URIs through the content resolver, and creates target
 * files in a tree URI with a MIME type chosen from the file extension. saveFileIntoDir chains the
 * two steps: it creates the file, then streams the source into it. Another thread can stop a copy
 * through a shared flag, which leaves the destination holding whatever was written so far.
 */
package com.qualera.tully.approach.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import java.io.FileNotFoundException
import java.io.IOException

class DocumentFileCopier(private val ctx: Context) {

    /**
     * Volatile, so a request made on another thread is seen by the copy loop's next check.
     */
    @Volatile
    private var isInterruptRequested = false

    fun interruptCurrentCopy() {
        isInterruptRequested = true
    }

    @Throws(IOException::class)
    fun copyDocumentFile(fileSourceUri: Uri, fileDestUri: Uri) {
        // The destination is opened first, so if the source cannot be opened the destination is
        // left empty.
        ctx.contentResolver.openOutputStream(fileDestUri).use { fos ->
            if (fos == null) throw IOException("Error opening output stream for file $fileDestUri")
            ctx.contentResolver.openInputStream(fileSourceUri).use { fis ->
                if (fis == null) throw IOException("Error opening input stream for path $fileSourceUri")

                val buffer = ByteArray(BUFFER_READ_SIZE)
                var read: Int

                while ((fis.read(buffer).also { read = it }) >= 0) {
                    // The flag is checked after each read and before that chunk is written, then
                    // cleared. A request made while no copy runs stays set and stops the next copy
                    // after its first read.
                    if (isInterruptRequested) {
                        isInterruptRequested = false
                        return
                    }
                    fos.write(buffer, 0, read)
                }
            }
        }

    }

    @Throws(IOException::class)
    fun createDocumentFile(destFileName: String, destDirUri: Uri): DocumentFile {
        val fileExtension = getFileExtension(destFileName)
        val mimeType = getMimeType(fileExtension)

        val dir = DocumentFile.fromTreeUri(ctx, destDirUri)

        if (dir != null) {
            // createFile returns null on failure, which becomes an IOException here.
            return dir.createFile(mimeType, destFileName)
                ?: throw IOException("Could not create file at URI $destDirUri")
        } else {
            throw FileNotFoundException("Directory not found by URI $destDirUri")
        }
    }


    @Throws(IOException::class)
    fun saveFileIntoDir(sourceFileUri: Uri, destFileName: String, destDirUri: Uri) {
        val destFileUri = createDocumentFile(destFileName, destDirUri).uri
        copyDocumentFile(sourceFileUri, destFileUri)
    }

    companion object {
        private const val BUFFER_READ_SIZE = 1048576
    }
}

private const val MIME_TYPE_MP3 = "audio/mpeg"

// Falls back to MP3 when the extension is unknown
fun getMimeType(extension: String, fallbackType: String = MIME_TYPE_MP3): String {
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: fallbackType
}

fun getFileNameFromPath(path: String): String {
    // With no separator, lastIndexOfAny gives -1, so the whole path is returned.
    return path.substring(path.lastIndexOfAny(listOf("/", "\\")) + 1)
}

fun getFileExtension(filePath: String): String {
    // Takes the text after the last dot, e.g. "take1.wav" gives "wav". A name without a dot, such
    // as "track", comes back whole.
    return filePath.substring(filePath.lastIndexOf(".") + 1)
}
