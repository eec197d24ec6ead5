/*
 * Builds one-line descriptions of a Mix: an optional date, then in the dark-style variant an
 * optional BPM, and finally the size formatted by Formatter.formatShortFileSize. @JvmOverloads
 * lets Java callers leave out dateFormat.
 */
@file:JvmName("MixExtKt")

package com.qualera.tully.redesign.common

import android.content.Context
import android.text.format.Formatter
import com.qualera.tully.redesign.firebase.models.Mix
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

@JvmOverloads
fun Mix.createDescription(context: Context, dateFormat: DateFormat? = null): String {
    val dateDescription = date
        ?.let {
            // A caller-supplied format wins; the default uses 12-hour time with its AM/PM marker.
            dateFormat?.format(it) ?: SimpleDateFormat("MM/dd/yy - hh:mm a", Locale.getDefault()).format(it)
        }
    // The date and its " - " separator appear only when the mix has a date. Without one the result
    // is just the size, for example "1.5 MB".
    return StringBuilder()
        .apply {
            if (dateDescription != null) {
                append(dateDescription)
                append(" - ")
            }
            // formatShortFileSize picks units and rounding for the context's locale.
            append(Formatter.formatShortFileSize(context, size))
        }
        .toString()
}

@JvmOverloads
fun Mix.createDescriptionForDarkStyle(context: Context, dateFormat: DateFormat? = null): String {
    val dateDescription = date
        ?.let {
            // Falls back to the same default pattern as createDescription.
            dateFormat?.format(it) ?: SimpleDateFormat("MM/dd/yy - hh:mm a", Locale.getDefault()).format(it)
        }
    return StringBuilder()
        .apply {
            if (dateDescription != null) {
                append(dateDescription)
                append(" - ")
            }
            // A bpm of 0 is treated as unknown and omitted, giving for example "01/02/23 - 10:15 PM
            // - 120.0 BPM - 1.5 MB".
            if (bpm != 0f) {
                append(bpm)
                append(" BPM - ")
            }
            append(Formatter.formatShortFileSize(context, size))
        }
        .toString()
}
