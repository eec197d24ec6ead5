/*
 * A StudioAction with no fields, kept as one shared singleton instance.
 */
package com.qualera.tully.redesign.controller.studio.players

object OpenStudio : StudioAction()
