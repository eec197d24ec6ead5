/*
 * Studio action that turns one text style on or off.
 */
package com.qualera.tully.redesign.controller.studio.players

data class ActivatedTextStyleAction(val action: TextStyleActions, val isActive: Boolean): StudioAction()
