/*
 * A singleton StudioAction with no fields, so every use shares one instance.
 */
package com.qualera.tully.redesign.controller.studio.players

object LoopToggle : StudioAction()
