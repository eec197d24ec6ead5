/*
 * Menu action with no data, asking for audio to pause.
 */
package com.qualera.tully.redesign.controller.project_menu

object PauseAudio : ProjectMenuAction()
