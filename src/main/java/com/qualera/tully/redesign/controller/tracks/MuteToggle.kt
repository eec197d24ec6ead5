package com.qualera.tully.redesign.controller.tracks

/**
 * Mute button click
 */
object MuteToggle : TracksStudioAction()
