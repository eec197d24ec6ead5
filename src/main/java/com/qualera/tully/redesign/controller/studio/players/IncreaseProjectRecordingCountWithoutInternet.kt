/*
 * Studio action, with no data, that raises a project's recording count offline.
 */
package com.qualera.tully.redesign.controller.studio.players

object IncreaseProjectRecordingCountWithoutInternet: StudioAction()
