package com.qualera.tully.redesign.controller.studio.players

/**
 * Sent after the current recording was removed, so the project's audio stops.
 */
object StopProjectAudio : StudioAction()
