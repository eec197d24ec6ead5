/*
 * Two text style choices, BOLD and ITALIC, carried by TextStyleAction.
 */
package com.qualera.tully.redesign.controller.studio.players

enum class TextStyleActions {
    BOLD,
    ITALIC
}
