/*
 * The four modes a studio player can be in.
 */
package com.qualera.tully.redesign.controller.studio

enum class PlayerMode {
    DEFAULT,
    WITHOUT_BEAT,
    WITH_KEYBOARD,
    TEXT_STYLE
}
