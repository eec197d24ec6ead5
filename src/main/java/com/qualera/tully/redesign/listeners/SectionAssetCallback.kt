package com.qualera.tully.redesign.listeners

import com.qualera.tully.FirebaseDataModels.BeatAudio

/**
 * Opens the menu of a beat row in a section list.
 */
interface SectionAssetCallback {
    /**
     * Gets the row's BeatAudio itself, for the menu to act on.
     */
    fun beatMenuOpen(beatAudio: BeatAudio)
}
