/*
 * Studio action whose single flag, isForward, tells a handler which direction to move.
 */
package com.qualera.tully.redesign.controller.studio.players

data class Rewind(val isForward: Boolean) : StudioAction()
