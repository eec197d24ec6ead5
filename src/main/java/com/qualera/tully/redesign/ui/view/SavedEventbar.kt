/*
 * Shows a message in a custom Material snackbar whose content is a TullySnackbarView. make looks
 * up a parent from the given view and returns null if none is found. Otherwise it inflates the
 * content layout, passes it the message and background flag through setData, and wraps it in this
 * bar. The content view is passed twice, as the content and as the animation callback, so its own
 * methods run the enter and exit animations.
 */
package com.qualera.tully.redesign.ui.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.qualera.tully.R
import com.qualera.tully.redesign.common.findSuitableParent

class SavedEventbar constructor(
    parent: ViewGroup,
    content: TullySnackbarView
) : BaseTransientBottomBar<SavedEventbar>(parent, content, content) {
    /**
     * The bar's own wrapper view gets a transparent background and no padding, so only the
     * inflated content is visible.
     */
    init {
        view.setBackgroundColor(
            ContextCompat.getColor(
                view.context,
                android.R.color.transparent
            )
        )
        view.setPadding(0, 0, 0, 0)
    }

    companion object {
        @JvmStatic
        fun make(view: View, message: String, isNeedToChangeBackGround: Boolean = false): SavedEventbar? {
            // Callers must handle a null result, since no bar is built without a parent.
            val parent = view.findSuitableParent() ?: return null
            val customView = LayoutInflater.from(view.context)
                .inflate(R.layout.layout_saved_event_snackbar, parent, false) as TullySnackbarView
            customView.setData(message, isNeedToChangeBackGround)
            return SavedEventbar(parent, customView)
        }
    }
}
