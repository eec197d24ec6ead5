/*
 * Converts between epoch-millisecond Longs and date strings in one fixed pattern with the default
 * locale; parsing returns the current time when it fails or yields null.
 */
package com.qualera.tully.approach.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun String.convertToLongDate(): Long {
    return try {
        val sdf = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        val date: Date? = sdf.parse(this)
        date?.time ?: System.currentTimeMillis()
    } catch (ex: Exception) {
        System.currentTimeMillis()
    }
}

fun Long.convertToStringDate(): String {
    val date = Date(this)
    val sdf = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
    return sdf.format(date)
}

private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSS"
