/*
 * Payload-free singleton studio action; every dispatch passes the same shared instance.
 */
package com.qualera.tully.redesign.controller.studio.players

object ShowSavedEvent : StudioAction()
