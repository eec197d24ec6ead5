/*
 * Studio action wrapping one TextStyleActions constant, either BOLD or ITALIC.
 */
package com.qualera.tully.redesign.controller.studio.players

data class TextStyleAction(val action: TextStyleActions) : StudioAction()
