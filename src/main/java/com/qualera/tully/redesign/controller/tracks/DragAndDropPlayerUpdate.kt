package com.qualera.tully.redesign.controller.tracks

/**
 * Helper class to update indexes after drag and drop
 */
data class DragAndDropPlayerUpdate(
    val toPosition: Int,
    val fromPosition: Int) : TracksStudioAction()
