/*
 * Sealed root of the studio actions implementing VCAction, so a when over its subtypes can be
 * exhaustive.
 */
package com.qualera.tully.redesign.controller.studio.players

import com.qualera.tully.redesign.controller.VCAction

sealed class StudioAction : VCAction
