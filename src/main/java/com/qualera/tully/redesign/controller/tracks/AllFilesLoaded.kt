package com.qualera.tully.redesign.controller.tracks

/**
 * Notify that all recordings are loaded
 */
object AllFilesLoaded : TracksStudioAction()
