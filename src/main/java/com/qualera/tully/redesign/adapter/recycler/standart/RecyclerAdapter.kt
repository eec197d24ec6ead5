/*
 * Base adapter for a list of BaseItem objects, where each item picks its own row layout and binds
 * its own views. The list is held in an AsyncListDiffer. updateData submits a new list, and once
 * the differ commits it, every row is redrawn. Binding runs only through the payload overload,
 * which wires the click listener and the swipe helper before handing the row to the item.
 */
package com.qualera.tully.redesign.adapter.recycler.standart

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.ViewBinderHelper
import com.qualera.tully.redesign.ui.item.BaseItem
import com.qualera.tully.redesign.ui.item.BaseItemAsyncDiffCallback

open class RecyclerAdapter(
        dataset: List<BaseItem> = emptyList(),
        private val clickListener: ((position: Int, item: BaseItem) -> Unit)? = null
): RecyclerView.Adapter<RecyclerAdapter.ViewHolder>(){
    private val TAGG = "MIXER_TOPPER_ADAPTER"

    private val asyncListDiffer = AsyncListDiffer(this, BaseItemAsyncDiffCallback())

    /**
     * Shared by all rows so that opening one swipe layout closes the others.
     */
    protected val viewBinderHelper = ViewBinderHelper()

    init {
        viewBinderHelper.setOpenOnlyOne(true)

        updateData(dataset)
    }

    /**
     * The item's layout resource id doubles as the view type, so onCreateViewHolder can inflate it
     * directly.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return item.layoutId
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    override fun getItemCount() = asyncListDiffer.currentList.size

    // Binding is done in the payload overload below
    final override fun onBindViewHolder(holder: ViewHolder, position: Int) {}

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        Log.e(TAGG,"onBindViewHolder")
        val item = getItem(position)
        getClickableView(holder, item).setOnClickListener {
            clickListener?.invoke(holder.adapterPosition, item)
        }
        item.bindSwipeHelper(viewBinderHelper, holder)
        // A non-empty payload list means a partial update. Only the first payload is used, and it
        // is cast to a list of strings for populatePayLoad. With no payload, the item does a full
        // onBind.
        if (payloads.isNotEmpty()) {
            item.populatePayLoad(holder, payloads[0] as MutableList<String>)
        } else {
            item.onBind(holder)
        }
    }

    /**
     * This is the differ's committed list, so a list just submitted may not appear here yet.
     */
    fun getDataset() = asyncListDiffer.currentList

    fun updateData(newList: List<BaseItem>) {
        asyncListDiffer.submitList(newList) {
            // Runs after the differ commits, forcing a full redraw on top of the differ's own
            // change notifications.
            notifyDataSetChanged()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    protected fun getItem(position: Int): BaseItem {
        return asyncListDiffer.currentList[position]
    }

    protected fun getClickableView(holder: ViewHolder, baseItem: BaseItem): View {
        // A swipeLayoutId of -1 means the row has no swipe layout, so the whole row takes clicks.
        // Otherwise the click goes to that inner view.
        return if (baseItem.swipeLayoutId != -1) {
            holder.itemView.findViewById(baseItem.swipeLayoutId)
        } else {
            holder.itemView
        }
    }
}
