/*
 * Studio action whose single flag, isNeedToActive, gives the text style toggle's requested state.
 */
package com.qualera.tully.redesign.controller.studio.players

data class TextStyleToggle(val isNeedToActive: Boolean) : StudioAction()
