/*
 * A StudioAction singleton with no fields, shared across every dispatch.
 */
package com.qualera.tully.redesign.controller.studio.players

object RepeatUpdate : StudioAction()
