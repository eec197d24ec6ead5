/*
 * Menu action carrying an AudioControl callback to register with the listener.
 */
package com.qualera.tully.redesign.controller.project_menu

import com.qualera.tully.redesign.listeners.AudioControl

data class SetAudioControlCallback(val callback: AudioControl) : ProjectMenuAction()
