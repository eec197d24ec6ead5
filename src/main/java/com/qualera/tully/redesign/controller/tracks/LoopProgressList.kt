/*
 * Carries loop progress entries for each position, and any entry may be null.
 */
package com.qualera.tully.redesign.controller.tracks

data class LoopProgressList(
    val progressList: List<LoopProgress?>) : TracksStudioAction()
