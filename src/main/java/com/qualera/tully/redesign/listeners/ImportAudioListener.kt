/*
 * Receives an Intent from which a recording is imported into the project.
 */
package com.qualera.tully.redesign.listeners

import android.content.Intent

interface ImportAudioListener {
    fun importRecordingToProject(data: Intent)
}
