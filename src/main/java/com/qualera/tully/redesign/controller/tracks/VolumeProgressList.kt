package com.qualera.tully.redesign.controller.tracks

/**
 * The list carries progress values, and soloTrackPosition defaults to -1 when none is given.
 */
data class VolumeProgressList(
    val progressList: List<Int>,
    val soloTrackPosition: Int = -1
) : TracksStudioAction()
