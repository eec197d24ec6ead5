package com.qualera.tully.redesign.listeners

/**
 * Hands the item of a tapped list row to the screen that shows the list.
 */
interface RecyclerItemClickListener<T> {
    /**
     * Gets the item itself rather than its position in the list.
     */
    fun itemClick(item: T)
}
