/*
 * An action with one flag, isNeedToDelete, which is false when omitted.
 */
package com.qualera.tully.redesign.controller.studio.players

data class RemovePlayer(
    val isNeedToDelete: Boolean = false
) : StudioAction()
