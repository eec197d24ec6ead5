/*
 * Sealed root of the tracks actions; subclasses must share its package and module.
 */
package com.qualera.tully.redesign.controller.tracks

import com.qualera.tully.redesign.controller.VCAction

sealed class TracksStudioAction : VCAction
