package com.qualera.tully.redesign.controller.tracks

/**
 * Recording action.
 */
data class RecordingAction(
        val isRecording: Boolean
) : TracksStudioAction()
