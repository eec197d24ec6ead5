/*
 * Parses a string as an Int, giving 0 when parsing fails.
 */
package com.qualera.tully.approach.utils

fun String.toIntSafely(): Int {
    return try {
        this.toInt()
    } catch (e: NumberFormatException) {
        0
    }
}
