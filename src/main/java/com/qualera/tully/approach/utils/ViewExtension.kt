/*
 * Shortcuts for setting a view's visibility and click handler.
 */
package com.qualera.tully.approach.utils

import android.view.View

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.hide() {
    // INVISIBLE still takes up layout space; use gone() to free it.
    this.visibility = View.INVISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

fun View.onClick(listener: () -> Unit) {
    setOnClickListener { listener() }
}
