package com.qualera.tully.redesign.controller.tracks

/**
 * Click on loop button
 */
object LoopToggle : TracksStudioAction()
