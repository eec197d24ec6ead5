package com.qualera.tully.redesign.controller.tracks

/**
 * Start audios download in app
 */
object DownloadAudios : TracksStudioAction()
