/*
 * Studio action, with no data, that asks to toggle the keyboard.
 */
package com.qualera.tully.redesign.controller.studio.players

object KeyboardToggle: StudioAction()
