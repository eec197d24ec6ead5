/*
 * Base for list rows: a subclass supplies a layout id and binds its views in onBind, while the
 * base keeps a selection flag and the comparison hooks. getChangePayload, areContentsTheSame and
 * areItemsTheSame compare two items. When only the selection differs, the payload key
 * "is_selected" lets populatePayLoad update the view's selected state and call itemSelectionChange
 * without a full rebind. The base copy throws, so items used with selection must override it.
 */
package com.qualera.tully.redesign.ui.item

import com.chauthai.swipereveallayout.ViewBinderHelper
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter

abstract class BaseItem {
    companion object {
        private const val ARG_IS_SELECTED = "is_selected"
    }

    abstract val layoutId:Int

    open val swipeItemId: String = ""
    open val swipeLayoutId: Int = -1

    open fun onBind(itemHolder: RecyclerAdapter.ViewHolder) {
        itemHolder.itemView.isSelected = isSelected
    }

    open fun populatePayLoad(itemHolder: RecyclerAdapter.ViewHolder, payloadList: MutableList<String>) {
        if (payloadList.contains(ARG_IS_SELECTED)) {
            itemHolder.itemView.isSelected = isSelected
            this.itemSelectionChange(itemHolder, isSelected)
        }
    }

    open fun copy():BaseItem {
        throw  RuntimeException("For selection item should override copy method")
    }

    open fun getChangePayload(otherItem: BaseItem):MutableList<String> {
        val result = mutableListOf<String>()
        if (this.isSelected != otherItem.isSelected) result.add(ARG_IS_SELECTED)
        return result
    }

    open fun areContentsTheSame(otherItem: BaseItem):Boolean {
        return this.isSelected == otherItem.isSelected
    }

    /**
     * Defaults to false, so unless overridden no two items count as the same entry.
     */
    open fun areItemsTheSame(otherItem: BaseItem) : Boolean {
        return false
    }

    open fun itemSelectionChange(itemHolder: RecyclerAdapter.ViewHolder, isSelected:Boolean) {

    }

    open fun bindSwipeHelper(viewBinderHelper: ViewBinderHelper, itemHolder: RecyclerAdapter.ViewHolder){

    }

    /**
     * Read by onBind, by populatePayLoad on the payload path, and by both getChangePayload and
     * areContentsTheSame.
     */
    var isSelected:Boolean = false

}
