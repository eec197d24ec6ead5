/*
 * Menu action carrying the AudioModel built from a beat before playback.
 */
package com.qualera.tully.redesign.controller.project_menu

import com.qualera.tully.redesign.model.AudioModel

data class SetupAudio(val audio: AudioModel) : ProjectMenuAction()
