/*
 * Closed set of actions the project menu controllers can emit.
 */
package com.qualera.tully.redesign.controller.project_menu

import com.qualera.tully.redesign.controller.VCAction

sealed class ProjectMenuAction : VCAction
