/*
 * Studio action, with no data, that asks to hide the download dialog.
 */
package com.qualera.tully.redesign.controller.studio.players

object HideDownloadDialog : StudioAction()
