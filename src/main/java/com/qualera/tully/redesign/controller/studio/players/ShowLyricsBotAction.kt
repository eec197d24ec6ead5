/*
 * Payload-free singleton studio action; equality is identity because only one instance exists.
 */
package com.qualera.tully.redesign.controller.studio.players

object ShowLyricsBotAction : StudioAction()
