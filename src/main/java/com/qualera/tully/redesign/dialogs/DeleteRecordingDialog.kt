/*
 * Shows a confirm/cancel dialog for deletion whose message string id travels in the fragment
 * arguments, set by newInstance and read once the view exists. Callers chain the listener setters
 * before show. The confirm button dismisses before running its listener. Nothing overrides
 * onCancel, so a back press or outside touch closes the dialog without calling the cancel
 * listener.
 */
package com.qualera.tully.redesign.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.qualera.tully.R

class DeleteRecordingDialog : DialogFragment() {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun newInstance(messageId: Int = R.string.master_item_delete_title): DeleteRecordingDialog {
            val dialog = DeleteRecordingDialog()
            val args = Bundle()
            args.putInt(DIALOG_MESSAGE_ID, messageId)
            dialog.arguments = args
            return dialog
        }

        private const val DIALOG_MESSAGE_ID = "dialog_message_id"
    }

    private val messageId: Int by lazy {
        // Gives -1 only when no arguments Bundle is attached.
        arguments?.getInt(DIALOG_MESSAGE_ID) ?: -1
    }

    private var cancelListener: (() -> Unit)? = null
    private var confirmListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_confirmation_deleting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.dc_message).setText(messageId)
        requireView().findViewById<Button>(R.id.dc_cancel).setOnClickListener {
            cancelListener?.invoke()
            dismiss()
        }
        requireView().findViewById<Button>(R.id.dc_confirm).setOnClickListener {
            // The dismiss is requested first, so the listener runs while the dialog is already
            // closing.
            dismiss()
            confirmListener?.invoke()
        }

    }

    fun show(manager: FragmentManager?) {
        // With a null manager nothing happens.
        manager?.let { super.show(it, DeleteRecordingDialog::class.java.name) }
    }

    /**
     * apply returns this dialog so setters chain before show.
     */
    fun setCancelListener(cancelListener: () -> Unit) = apply { this.cancelListener = cancelListener }
    fun setConfirmListener(confirmListener: () -> Unit) = apply { this.confirmListener = confirmListener }
}
