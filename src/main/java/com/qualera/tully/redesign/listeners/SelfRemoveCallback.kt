/*
 * A single-method callback asking its implementer to remove itself.
 */
package com.qualera.tully.redesign.listeners

interface SelfRemoveCallback {
    fun selfRemove()
}
