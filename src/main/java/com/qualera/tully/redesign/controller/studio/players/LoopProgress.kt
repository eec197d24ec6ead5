/*
 * Studio action that carries a loop's start and end as percentages.
 */
package com.qualera.tully.redesign.controller.studio.players

data class LoopProgress(val startTimePercent: Int, val endTimePercent: Int): StudioAction()
