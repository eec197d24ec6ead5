package com.qualera.tully.redesign.controller.tracks

import com.qualera.tully.redesign.dialogs.bottom_sheet.BaseBottomSheet

/**
 * Show bottom sheet
 */
data class ShowBottomSheet(
    val bottomSheet: BaseBottomSheet) : TracksStudioAction()
