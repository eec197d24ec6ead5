/*
 * Payload-free singleton studio action; one shared instance serves every dispatch.
 */
package com.qualera.tully.redesign.controller.studio.players

object UpdateProject : StudioAction()
