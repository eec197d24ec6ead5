/*
 * Shows a confirm/cancel dialog whose message string id travels in the fragment arguments:
 * newInstance sets it, and it is read once the view exists. Callers chain setCancelListener and
 * setConfirmListener before calling show. Each button runs its listener and then dismisses the
 * dialog. onCancel also sends system cancellation, such as a back press, to the cancel listener.
 */
package com.qualera.tully.redesign.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.qualera.tully.R

class ConfirmationDialog : DialogFragment() {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun newInstance(messageId: Int = R.string.master_item_delete_title): ConfirmationDialog {
            val dialog = ConfirmationDialog()
            val args = Bundle()
            args.putInt(DIALOG_MESSAGE_ID, messageId)
            dialog.arguments = args
            return dialog
        }

        private const val DIALOG_MESSAGE_ID = "dialog_message_id"
    }

    /**
     * Gives -1 only when no arguments Bundle is attached; newInstance always attaches one.
     */
    private val messageId: Int by lazy {
        arguments?.getInt(DIALOG_MESSAGE_ID) ?: -1
    }

    private var cancelListener: (() -> Unit)? = null
    private var confirmListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.dc_message).setText(messageId)
        requireView().findViewById<Button>(R.id.dc_cancel).setOnClickListener {
            cancelListener?.invoke()
            dismiss()
        }
        requireView().findViewById<Button>(R.id.dc_confirm).setOnClickListener {
            confirmListener?.invoke()
            dismiss()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Handles dismissal by back press or outside touch, which skips the button handlers.
        cancelListener?.invoke()
    }

    fun show(manager: FragmentManager?) {
        // With a null manager nothing happens and the dialog is not shown.
        manager?.let { super.show(it, ConfirmationDialog::class.java.name) }
    }

    /**
     * apply returns this dialog, so calls chain, e.g. newInstance().setConfirmListener {
     * }.show(fm).
     */
    fun setCancelListener(cancelListener: () -> Unit) = apply { this.cancelListener = cancelListener }
    fun setConfirmListener(confirmListener: () -> Unit) = apply { this.confirmListener = confirmListener }
}
