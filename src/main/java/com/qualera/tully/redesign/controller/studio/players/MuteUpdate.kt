/*
 * A StudioAction singleton with no data, so it compares by identity alone.
 */
package com.qualera.tully.redesign.controller.studio.players

object MuteUpdate : StudioAction()
