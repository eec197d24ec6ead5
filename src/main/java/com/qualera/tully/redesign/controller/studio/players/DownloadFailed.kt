/*
 * Studio action, with no data, that reports a failed download.
 */
package com.qualera.tully.redesign.controller.studio.players

object DownloadFailed: StudioAction()
