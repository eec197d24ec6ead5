/*
 * A back-press hook that returns a Boolean result to its caller.
 */
package com.qualera.tully.redesign.listeners

interface CreateOnBackPressed {
    fun onBackPressed(): Boolean
}
