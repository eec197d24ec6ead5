/*
 * Studio action carrying exactly one TextFontSize value out of its three constants.
 */
package com.qualera.tully.redesign.controller.studio.players

data class TextFontSizeAction(val size: TextFontSize) : StudioAction()
