/*
 * Action carrying one track volume progress; position defaults to -1.
 */
package com.qualera.tully.redesign.controller.tracks

data class VolumeProgress(
    val position: Int = -1,
    val progress: Int
) : TracksStudioAction()
