/*
 * Action carrying a recording name, possibly null, and whether to hide it.
 */
package com.qualera.tully.redesign.controller.tracks

data class ShowSelectedRecording(
    val recordingName: String?,
    val hideRecordingName: Boolean = false,
) : TracksStudioAction()
