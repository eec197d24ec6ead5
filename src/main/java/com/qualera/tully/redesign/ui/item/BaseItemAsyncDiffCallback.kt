package com.qualera.tully.redesign.ui.item

import androidx.recyclerview.widget.DiffUtil

/**
 * Diffs recycler rows through the items' own hooks; the payload is the list of changed keys.
 */
class BaseItemAsyncDiffCallback : DiffUtil.ItemCallback<BaseItem>() {
    /**
     * Contents are compared only for rows judged to be the same item.
     */
    override fun areItemsTheSame(oldItem: BaseItem, newItem: BaseItem) = oldItem.areItemsTheSame(newItem)

    override fun areContentsTheSame(oldItem: BaseItem, newItem: BaseItem) = oldItem.areContentsTheSame(newItem)

    /**
     * Asked only when the same item's contents differ. The payload comes from the old item.
     */
    override fun getChangePayload(oldItem: BaseItem, newItem: BaseItem): Any = oldItem.getChangePayload(newItem)
}
