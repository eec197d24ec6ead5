package com.qualera.tully.redesign.listeners

/**
 * A host that can close the soft keyboard when a sheet that used it is cancelled.
 */
interface KeyboardCloseable {
    /**
     * Takes nothing, so the sheet needs no reference to the host's views.
     */
    fun closeKeyboard()
}
