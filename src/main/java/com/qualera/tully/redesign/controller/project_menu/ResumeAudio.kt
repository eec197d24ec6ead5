/*
 * Menu action carrying the MediaPlayer whose playback should resume.
 */
package com.qualera.tully.redesign.controller.project_menu

import android.media.MediaPlayer

data class ResumeAudio(val mediaPlayer: MediaPlayer) : ProjectMenuAction()
