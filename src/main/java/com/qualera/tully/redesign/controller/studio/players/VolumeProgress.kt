/*
 * Studio action carrying a Float volume; no range check is made here.
 */
package com.qualera.tully.redesign.controller.studio.players

data class VolumeProgress(val volume: Float) : StudioAction()
