/*
 * Studio action carrying a ready-built dialog typed only as the general DialogFragment.
 */
package com.qualera.tully.redesign.controller.studio.players

import androidx.fragment.app.DialogFragment

data class ShowDeletingRecordingDialog(val dialog: DialogFragment) : StudioAction()
