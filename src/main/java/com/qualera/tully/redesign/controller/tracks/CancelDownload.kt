package com.qualera.tully.redesign.controller.tracks

/**
 * Let know that downloading is cancelled
 */
object CancelDownload : TracksStudioAction()
