package com.qualera.tully.redesign.controller.tracks

import com.qualera.tully.redesign.dialogs.fragment.BaseFullDialogFragment

/**
 * Show dialog
 */
data class ShowDialog(
    val dialog: BaseFullDialogFragment) : TracksStudioAction()
