/*
 * Studio action that carries a text color and size as ints.
 */
package com.qualera.tully.redesign.controller.studio.players

data class ActivatedTextColorAndSize(val color: Int, val size: Int): StudioAction()
