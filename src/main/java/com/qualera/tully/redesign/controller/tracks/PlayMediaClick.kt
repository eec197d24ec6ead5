package com.qualera.tully.redesign.controller.tracks

/**
 * Click on play/pause button
 */
object PlayMediaClick : TracksStudioAction()
