/*
 * Downloads a URL into a local file on an AsyncTask and reports through four callbacks given to
 * the manager: failure, canceled, progress and success. downloadFile checks connectivity and
 * passes the callbacks to a new DownloadFileFromURL. It starts the task with the URL, the target
 * path and an optional storage name, and keeps the task so cancelTasks can cancel it. The task
 * streams the response into the file, maps exceptions to failure messages and returns the path,
 * which onPostExecute turns into a success call.
 */
package com.qualera.tully.redesign.manager

import android.os.AsyncTask
import com.qualera.tully.App
import com.qualera.tully.Utils.Utils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URL
import javax.net.ssl.SSLException

class TullyDownloadManager(
    private val failure:(msg:String)->Unit,
    private val canceled:()->Unit,
    private val progress:(path:String, bytesWritten:Long, totalSize:Long)->Unit,
    private val success:()->Unit
    ) {

   /**
    * Holds every task this manager started; finished tasks are not removed.
    */
   private var downloadTaskList = ArrayList<AsyncTask<String,String,String>>()


    /**
     * With no connection, failure is called at once and no task starts. A null localFile passes a
     * null path; see doInBackground.
     */
    fun downloadFile(fileUrl:String,localFile:File?,localFileName:String?){
        if (Utils.isInternetAvailable(App.getInstance())){
            val downloadTask = DownloadFileFromURL()
                .setListeners(failure,canceled,progress,success)
                .execute(fileUrl,localFile?.absolutePath,localFileName)
            downloadTaskList.add(downloadTask)
        }else{
            failure("Please check the network connection")
        }
    }

    fun cancelTasks(){
        downloadTaskList.forEach{
            it.cancel(true)
        }
    }


    /**
     * progress and failure are invoked from doInBackground on the worker thread, while canceled
     * and success arrive through onCancelled and onPostExecute on the main thread.
     */
    class DownloadFileFromURL:
        AsyncTask<String, String, String>() {
        private lateinit var failure: (msg: String) -> Unit
        private lateinit var progress: (path: String, bytesWritten: Long, totalSize: Long) -> Unit
        private lateinit var canceled: () -> Unit
        private  lateinit var success: () -> Unit

      /**
       * Must run before execute, because reading an unset lateinit callback throws
       * UninitializedPropertyAccessException; returns this for chaining.
       */
      fun setListeners(
            failure: (msg: String) -> Unit,
            canceled: () -> Unit,
            progress: (path: String, bytesWritten: Long, totalSize: Long) -> Unit,
            success:()->Unit)
      :DownloadFileFromURL {
            this.failure = failure
            this.progress = progress
            this.canceled = canceled
            this.success = success
            return this
        }

        /**
         * Downloading file in background thread
         */

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: String?): String? {
            var count: Int
            // Closed in finally, also when reading fails or the task is cancelled.
            var input: InputStream? = null
            var output: FileOutputStream? = null
            try {
                // With fewer than two params, or a null URL or path, nothing is downloaded, null
                // is returned and neither success nor failure is called.
                if (params.size > 1){
                    val url:String? = params[0]
                    val filePath:String? = params[1]
                    if (url != null && filePath != null){
                        val fileName:String? = if (params.size > 2){
                            params[2]
                        }else{
                            null
                        }
                        val downloadUrl = URL(url)

                        val connection = downloadUrl.openConnection()
                        connection.connect()
                        connection.connectTimeout = 60000
                        // getting file length
                        val lengthOfFile = connection.contentLength

                        // input stream to read file - with 8k buffer, from the connection opened
                        // above
                        input = BufferedInputStream(connection.getInputStream(), 8192)
                        // Output stream to write file
                        output = FileOutputStream(File(filePath))

                        // If each read fills the buffer, a 10000-byte file reports totals 4096,
                        // 8192 and 10000, each against contentLength, which is -1 when the server
                        // sends no length.
                        val data = ByteArray(4096)
                        var total: Long = 0
                        while (input.read(data).also { count = it } > 0) {
                            total += count.toLong()
                            // publishing the progress....
                            progress(filePath,total,lengthOfFile.toLong())
                            output.write(data, 0, count)
                        }
                        // Only when a storage name was given, passes it and the written file to
                        // Utils.saveFileInStorage.
                        fileName?.let {
                            Utils.saveFileInStorage(it, File(filePath))
                        }

                        // flushing output
                        output.flush()

                        // closing streams
                        output.close()
                        input.close()
                    }
                }


            } catch (e: Exception) {
                // An InterruptedIOException reaches failure as a cancelled download, separately
                // from the canceled callback that onCancelled fires.
                when(e){
                    is SSLException->{
                        failure("Please check the network connection")
                    }
                    is FileNotFoundException->{
                        failure("File not found on server")
                    }
                    is InterruptedIOException->{
                        failure("Download Cancelled")
                    }

                    else ->{
                        failure(e.message.orEmpty())
                    }
                }
                // Returning null makes onPostExecute skip success.
                return null
            } finally {
                output?.close()
                input?.close()
            }
            return if (params.size > 1){
                params[1]
            }else{
                null
            }
        }

        /**
         * Once cancel has taken effect, AsyncTask calls this instead of onPostExecute, so success
         * never follows canceled.
         */
        override fun onCancelled() {
            super.onCancelled()
            canceled()
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(filePath: String?) {
            super.onPostExecute(filePath)
            if (filePath != null){
                success()
            }
        }

    }
}
