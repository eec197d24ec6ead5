/*
 * An action wrapping one Int progress value; no range is enforced here.
 */
package com.qualera.tully.redesign.controller.studio.players

data class PlayerProgress(val progress: Int) : StudioAction()
