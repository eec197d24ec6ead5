/*
 * Studio action with the same boolean shape as RhymeModeActivation but a distinct type, so a when
 * branch can tell the two apart.
 */
package com.qualera.tully.redesign.controller.studio.players

data class RhymeModeActivationInPlayer(val isActivated: Boolean) : StudioAction()
