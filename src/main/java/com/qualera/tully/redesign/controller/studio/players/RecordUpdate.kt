/*
 * A StudioAction singleton with no fields; all uses share one instance.
 */
package com.qualera.tully.redesign.controller.studio.players

object RecordUpdate : StudioAction()
