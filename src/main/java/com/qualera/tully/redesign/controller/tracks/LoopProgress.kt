/*
 * Loop window for one position, whose duration is end time minus start time.
 */
package com.qualera.tully.redesign.controller.tracks

data class LoopProgress(
    var position: Int,
    val startLoopTime: Long,
    val endLoopTime: Long) : TracksStudioAction() {
        val duration = endLoopTime - startLoopTime
}
