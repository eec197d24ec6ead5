/*
 * A data-free StudioAction singleton, matched by identity like its siblings.
 */
package com.qualera.tully.redesign.controller.studio.players

object RecordUpdateWithPlay : StudioAction()
