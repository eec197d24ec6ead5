/*
 * Three ordered font sizes whose ordinals run SMALL 0, MEDIUM 1, LARGE 2.
 */
package com.qualera.tully.redesign.controller.studio.players

enum class TextFontSize {
    SMALL,
    MEDIUM,
    LARGE
}
