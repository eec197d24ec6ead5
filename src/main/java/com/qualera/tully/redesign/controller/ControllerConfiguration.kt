/*
 * Bundles the lifecycle owners and context shared by controllers, with a helper that resolves
 * string resources through that context.
 */
package com.qualera.tully.redesign.controller

import android.content.Context

import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner

data class ControllerConfiguration(
    val componentLifecycleOwner: LifecycleOwner,
    val viewLifecycleOwner: LifecycleOwner,
    val context: Context
) {
    fun getString(@StringRes stringRes: Int): String = context.getString(stringRes)
}
