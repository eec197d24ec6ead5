/*
 * Studio action carrying a BaseFullDialogFragment, a narrower type than the plain DialogFragment
 * action uses.
 */
package com.qualera.tully.redesign.controller.studio.players

import com.qualera.tully.redesign.dialogs.fragment.BaseFullDialogFragment

data class ShowDialogFragment(val dialog: BaseFullDialogFragment) : StudioAction()
