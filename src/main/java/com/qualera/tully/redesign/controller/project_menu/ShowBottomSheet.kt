/*
 * Menu action carrying a bottom sheet instance, sent when casting is requested.
 */
package com.qualera.tully.redesign.controller.project_menu

import com.qualera.tully.redesign.dialogs.bottom_sheet.BaseBottomSheet

data class ShowBottomSheet(val bottomSheet: BaseBottomSheet) : ProjectMenuAction()
