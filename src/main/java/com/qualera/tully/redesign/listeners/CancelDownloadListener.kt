/*
 * A single-method callback asking its implementer to cancel downloading.
 */
package com.qualera.tully.redesign.listeners

interface CancelDownloadListener {

    fun cancelDownloading()

}
