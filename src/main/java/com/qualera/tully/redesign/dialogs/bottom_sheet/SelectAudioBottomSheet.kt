/*
 * Lists the recordings handed to newInstance and reports what the user picks as local broadcasts.
 * Tapping a row broadcasts LoadingBeatController.createUpdateRecordingIntent for that recording.
 * Tapping the delete area broadcasts ACTION_DELETE_CURRENT. Cancel sends nothing, and every action
 * ends by dismissing. The list travels through the arguments bundle, is read in onCreate, and is
 * consumed in onViewCreated.
 */
package com.qualera.tully.redesign.dialogs.bottom_sheet

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.qualera.tully.R
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter
import com.qualera.tully.redesign.controller.studio.LoadingBeatController
import com.qualera.tully.redesign.ui.item.BaseItem
import com.qualera.tully.redesign.ui.item.menu.AssetMenuItem

class SelectAudioBottomSheet : BaseBottomSheet() {

    private lateinit var recordingList: ArrayList<Recording>

    override fun bottomSheetTag(): String = SelectAudioBottomSheet::class.java.name

    override fun getLayoutId(): Int = R.layout.bottom_sheet_select_audio

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Expects the bundle that newInstance builds. onCreate runs before onViewCreated, so the
        // lateinit list is set before the adapter reads it.
        recordingList = arguments?.getSerializable(ARG_RECORDING_LIST) as ArrayList<Recording>
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.bssa_cancel)
            .setOnClickListener { dismiss() }

        requireView().findViewById<FrameLayout>(R.id.bssa_delete)
            .setOnClickListener { LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(createDeleteCurrentRecordingIntent())
                dismiss()
            }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.bssa_recording_list)
        // There is one item per recording, in the same order, so the row index maps straight back
        // into recordingList. For example, tapping the third row gives i = 2, which is
        // recordingList[2].
        val listItems = recordingList.map { AssetMenuItem(it) }
        val clickListener : (Int, BaseItem) -> Unit = { i: Int, _: BaseItem ->
            LocalBroadcastManager
                .getInstance(requireContext())
                .sendBroadcast(LoadingBeatController.createUpdateRecordingIntent(recordingList[i]))
            dismiss()
        }

        recyclerView.adapter = RecyclerAdapter(listItems, clickListener)
    }

    companion object {
        private const val ARG_RECORDING_LIST = "recording_list"
        /**
         * This is public so broadcast receivers can match the action that the delete intent
         * carries.
         */
        const val ACTION_DELETE_CURRENT = "delete_current"

        fun newInstance(recordingList: List<Recording>): SelectAudioBottomSheet {
            return SelectAudioBottomSheet().apply {
                arguments = Bundle().apply {
                    // The list is copied into an ArrayList because putSerializable needs a
                    // Serializable, and the List interface is not one.
                    putSerializable(ARG_RECORDING_LIST, ArrayList(recordingList))
                }
            }
        }
    }

    /**
     * The intent carries only the action and no extras.
     */
    private fun createDeleteCurrentRecordingIntent(): Intent {
        return Intent(ACTION_DELETE_CURRENT)
    }
}
