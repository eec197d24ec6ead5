/*
 * Studio action, with no data, that asks for audio to load.
 */
package com.qualera.tully.redesign.controller.studio.players

object LoadAudio: StudioAction()
