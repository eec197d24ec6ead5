/*
 * Action carrying a single integer position, compared by value as a data class.
 */
package com.qualera.tully.redesign.controller.tracks

data class StartOneTrackAction(
    val notMutedPosition: Int,
) : TracksStudioAction()
