/*
 * Studio action carrying one boolean that gives the rhyme mode's requested activation state.
 */
package com.qualera.tully.redesign.controller.studio.players

data class RhymeModeActivation(val isActivated: Boolean) : StudioAction()
