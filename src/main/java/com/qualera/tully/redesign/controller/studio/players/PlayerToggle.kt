/*
 * A stateless StudioAction singleton; every dispatch reuses the same object.
 */
package com.qualera.tully.redesign.controller.studio.players

object PlayerToggle : StudioAction()
