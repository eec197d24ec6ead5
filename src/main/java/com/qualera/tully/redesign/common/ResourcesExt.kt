/*
 * Resources shortcuts: read a color without a theme, and get the platform's short animation time
 * as a Long.
 */
package com.qualera.tully.redesign.common

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat

fun Resources.getColorInt(attrColor: Int): Int = ResourcesCompat.getColor(this, attrColor, null)

val Resources.configShortAnimTime
    get() = getInteger(android.R.integer.config_shortAnimTime).toLong()
