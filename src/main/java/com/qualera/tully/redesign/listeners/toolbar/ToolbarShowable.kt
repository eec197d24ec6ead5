/*
 * Requires implementers to supply a toolbar title string through one getter.
 */
package com.qualera.tully.redesign.listeners.toolbar

interface ToolbarShowable {
    fun getToolbarTitle():String
}
