/*
 * Menu action pairing a dialog fragment with a string tag, compared by value.
 */
package com.qualera.tully.redesign.controller.project_menu

import androidx.fragment.app.DialogFragment

data class ShowDialogAction(
    val dialog: DialogFragment,
    val tag: String
) : ProjectMenuAction()
