package com.qualera.tully.redesign.controller.tracks

/**
 * Reset audio button click
 */
object ResetAudio : TracksStudioAction()
