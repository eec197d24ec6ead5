/*
 * View helpers for debounced clicks, visibility toggles, dp-to-pixel conversion and finding a host
 * ViewGroup to attach to.
 */
package com.qualera.tully.redesign.common

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

private const val DOUBLE_TAP_DELAY = 300L
private const val DOUBLE_LONG_TAP_DELAY = 600L


/**
 * The view disables itself right after the listener runs and is re-enabled by postDelayed 300 ms
 * later, so a second tap in that window is ignored; the long variant below waits 600 ms.
 */
infix fun View.setOnClickListenerBlocked(clickListener: View.OnClickListener) {
    setOnClickListener {
        clickListener.onClick(it)
        it.isEnabled = false
        it.postDelayed({
            it.isEnabled = true
        }, DOUBLE_TAP_DELAY)
    }
}
infix fun View.setOnClickListenerBlockedLong(clickListener: View.OnClickListener) {
    setOnClickListener {
        clickListener.onClick(it)
        it.isEnabled = false
        it.postDelayed({
            it.isEnabled = true
        }, DOUBLE_LONG_TAP_DELAY)
    }
}

infix fun View.visibility(visible: Boolean) {
    if (visible) show() else hide()
}

fun View.show() {
    this.visibility = View.VISIBLE
}

@JvmOverloads
fun View.hide(visibility: Int = View.GONE) {
    this.visibility = visibility
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}
/**
 * Uses the system display density and truncates, e.g. 16.px on a density-2.0 screen gives 32.
 */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

// Walks up to a CoordinatorLayout or the content FrameLayout; otherwise returns the last FrameLayout passed.
fun View?.findSuitableParent(): ViewGroup? {
    var view: View? = this
    var fallback: ViewGroup? = null
    do {
        if (view is CoordinatorLayout) {
            return view
        } else if (view is FrameLayout) {
            if (view.id == android.R.id.content) {
                return view
            } else {
                fallback = view
            }
        }

        // The walk stops when a parent is not a View, such as at the root, and then the fallback
        // is returned.
        if (view != null) {
            val parent = view.parent
            view = parent as? View
        }
    } while (view != null)

    return fallback
}
