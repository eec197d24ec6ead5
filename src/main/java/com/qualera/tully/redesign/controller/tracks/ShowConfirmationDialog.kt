package com.qualera.tully.redesign.controller.tracks

import androidx.fragment.app.DialogFragment

/**
 * Show dialog
 */
data class ShowConfirmationDialog(
    val dialog: DialogFragment) : TracksStudioAction()
