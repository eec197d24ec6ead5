package com.qualera.tully.redesign.dialogs.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Base for dialogs that fill the screen with the content of layoutId; shown under bottomSheetTag.
 */
abstract class BaseFullDialogFragment : DialogFragment() {
    abstract val layoutId: Int
    abstract val bottomSheetTag: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onStart() {
        super.onStart()
        // Runs on every start, after super.onStart has shown the dialog and its window exists.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** The fragment that receives this dialog's callbacks; returns this for chaining. */
    fun setTargetFragment(fragment: Fragment): BaseFullDialogFragment {
        // Request code -1. The dialog reaches its receiver through targetFragment.
        @Suppress("DEPRECATION")
        setTargetFragment(fragment, -1)
        return this
    }

    /**
     * Shown under bottomSheetTag, so findFragmentByTag with that tag finds the dialog.
     */
    fun show(fm: FragmentManager) = show(fm, bottomSheetTag)
}
