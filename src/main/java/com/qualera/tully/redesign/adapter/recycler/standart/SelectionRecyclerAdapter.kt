/*
 * Adds single selection on top of the base adapter. The chosen row is marked by its item's
 * isSelected flag, and its index is kept in selectedPosition. Clicking an unselected row deselects
 * the old one, selects the clicked one, closes its swipe layout if open, submits the changed list
 * and reports the choice. With couldReset set, clicking the selected row clears the selection and
 * calls selectionReset. Changes are never written into the current list: each changed row is
 * replaced by its copy() in a new list, which is passed to updateData.
 */
package com.qualera.tully.redesign.adapter.recycler.standart

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.NO_POSITION
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.qualera.tully.redesign.ui.item.BaseItem

class SelectionRecyclerAdapter @JvmOverloads constructor(
        private val dataSet: List<BaseItem> = emptyList(),
        var selectedPosition: Int = RecyclerView.NO_POSITION,
        var lastSelectedPosition: Int = RecyclerView.NO_POSITION,
        private val couldReset: Boolean = false,
        private val selectionClick: ((position: Int, item: BaseItem) -> Unit)? = null,
        private val selectionReset: (() -> Unit)? = null
): RecyclerAdapter(dataSet) {
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        val item = getItem(position)
        // This sets the flag on the object held in the differ's current list.
        if (selectedPosition == position) {
            item.isSelected = true
        } else {
            // Other rows are closed only while lastSelectedPosition is set. Since it is cleared
            // after the first open row is closed, each selection closes at most one leftover open
            // row.
            if (lastSelectedPosition != NO_POSITION && holder.itemView is SwipeRevealLayout) {
                if ((holder.itemView as SwipeRevealLayout).isOpened) {
                    (holder.itemView as SwipeRevealLayout).close(true)
                    lastSelectedPosition = NO_POSITION
                }
            }
        }
        val clickableView: View = getClickableView(holder, item)
        clickableView.isSelected = item.isSelected
        clickableView.setOnClickListener {
            // The edits go into a fresh list so the differ receives a new list to compare.
            val dataset = getDataset().toMutableList()
            if (item.isSelected) {
                if (holder.itemView is SwipeRevealLayout) {
                    if ((holder.itemView as SwipeRevealLayout).isOpened) {
                        (holder.itemView as SwipeRevealLayout).close(true)
                    }
                }
                // Without couldReset, clicking the selected row only closes its swipe layout.
                if (couldReset) {
                    if (selectedPosition != NO_POSITION) {
                        changeItemBySelection(dataset, selectedPosition, false)
                    }
                    selectedPosition = NO_POSITION
                    lastSelectedPosition = NO_POSITION
                    updateData(dataset)
                    selectionReset?.invoke()
                    return@setOnClickListener
                }
            } else {
                if (selectedPosition != NO_POSITION) {
                    changeItemBySelection(dataset, selectedPosition, false)
                }
                // Example: with row 1 selected, a click on row 3 replaces item 1 with a copy
                // flagged false and item 3 with a copy flagged true, submits the list, then calls
                // selectionClick(3, item) with the object captured at bind.
                selectedPosition = holder.adapterPosition
                lastSelectedPosition = holder.adapterPosition
                changeItemBySelection(dataset, selectedPosition, true)
                if (holder.itemView is SwipeRevealLayout) {
                    if ((holder.itemView as SwipeRevealLayout).isOpened) {
                        (holder.itemView as SwipeRevealLayout).close(true)
                    }
                }
                updateData(dataset)
                selectionClick?.invoke(selectedPosition, item)
            }
        }
    }

    fun selectNewItem(newSelectedPosition: Int) {
        // This starts from the differ's current list, so data given through updateData is kept.
        // Every row selected there is cleared, as a click's own update may not have reached it yet.
        val dataset = getDataset().toMutableList()
        dataset.indices.filter { dataset[it].isSelected }.forEach { changeItemBySelection(dataset, it, false) }
        // lastSelectedPosition is left unchanged here, unlike a click selection.
        selectedPosition = newSelectedPosition
        changeItemBySelection(dataset, newSelectedPosition, true)
        updateData(dataset)
    }

    /**
     * NO_POSITION is ignored. Any other position must lie inside the list, or the indexing throws
     * IndexOutOfBoundsException.
     */
    private fun changeItemBySelection(dataset: MutableList<BaseItem>, position: Int, isSelected: Boolean) {
        if (position != NO_POSITION) {
            val item = dataset[position].copy()
            item.isSelected = isSelected
            dataset[position] = item
        }
    }
}
