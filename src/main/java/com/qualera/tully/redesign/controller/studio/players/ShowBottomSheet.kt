/*
 * Studio action wrapping a ready-built BaseBottomSheet instance for whichever handler receives it.
 */
package com.qualera.tully.redesign.controller.studio.players

import com.qualera.tully.redesign.dialogs.bottom_sheet.BaseBottomSheet

data class ShowBottomSheet(val bottomSheet: BaseBottomSheet) : StudioAction()
