package com.qualera.tully.redesign.controller.tracks

/**
 * Go back action
 */
object BackAction : TracksStudioAction()
