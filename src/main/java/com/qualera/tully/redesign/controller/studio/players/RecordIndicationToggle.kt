/*
 * An action with two independent flags, withPlaying and isRecording, compared by value.
 */
package com.qualera.tully.redesign.controller.studio.players

data class RecordIndicationToggle(
    val withPlaying: Boolean,
    val isRecording: Boolean
) : StudioAction()
