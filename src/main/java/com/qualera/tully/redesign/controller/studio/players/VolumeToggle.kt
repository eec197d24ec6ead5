/*
 * Studio action pairing a nullable Int volume with two Int coordinates x and y; a null volume is
 * accepted.
 */
package com.qualera.tully.redesign.controller.studio.players

data class VolumeToggle(val volume: Int?, val x: Int, val y: Int) : StudioAction()
