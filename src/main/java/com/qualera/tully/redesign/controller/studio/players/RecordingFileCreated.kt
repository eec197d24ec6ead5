/*
 * An action carrying a file, its key and a start offset. Reassigning recordingFile changes
 * equality.
 */
package com.qualera.tully.redesign.controller.studio.players

import java.io.File

data class RecordingFileCreated(
    var recordingFile: File,
    val recordingKey: String,
    val deltaStart: Int,
    val isNeedToMoveFile: Boolean = false
) : StudioAction()
