/*
 * Studio action carrying a single ColorType value for the text style color.
 */
package com.qualera.tully.redesign.controller.studio.players

import com.qualera.tully.redesign.enums.ColorType

data class TextStyleColorAction(val color: ColorType) : StudioAction()
