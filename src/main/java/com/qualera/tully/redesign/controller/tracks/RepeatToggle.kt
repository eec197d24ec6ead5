package com.qualera.tully.redesign.controller.tracks

/**
 * Click on repeat button
 */
object RepeatToggle : TracksStudioAction()
