/*
 * Menu action carrying the MediaPlayer reported once a beat's audio is prepared.
 */
package com.qualera.tully.redesign.controller.project_menu

import android.media.MediaPlayer

data class UpdateMaxAudioProgress(val mediaPlayer: MediaPlayer) : ProjectMenuAction()
