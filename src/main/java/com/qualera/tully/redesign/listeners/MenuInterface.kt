package com.qualera.tully.redesign.listeners

/**
 * Opens the menu of a list row's item (a mix's asset menu on the JS side).
 */
interface MenuInterface<T> {
    /**
     * T is the row item type. Each list binds its own T.
     */
    fun menuOpen(item: T)
}
