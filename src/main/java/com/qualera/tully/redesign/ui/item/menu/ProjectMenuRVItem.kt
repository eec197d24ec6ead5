/*
 * Row that displays one ProjectMenuItem: onBind sets the enabled flag, icon, label and content
 * description from the entry's resources, the description being read through the App instance's
 * resources. copy rebuilds the row with the same entry and flags. isFreeUser is private and read
 * only by copy.
 */
package com.qualera.tully.redesign.ui.item.menu

import android.widget.ImageView
import android.widget.TextView
import com.qualera.tully.App
import com.qualera.tully.R
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter
import com.qualera.tully.redesign.ui.item.BaseItem

class ProjectMenuRVItem(val item:ProjectMenuItem, var  isEnabled:Boolean = true, private var isFreeUser:Boolean = true):BaseItem() {
    override val layoutId: Int = R.layout.item_menu_btn

    override fun onBind(itemHolder: RecyclerAdapter.ViewHolder) {
        val itemView = itemHolder.itemView
        itemView.isEnabled = isEnabled
        val icon = itemView.findViewById<ImageView>(R.id.imb_icon)
        icon.setImageResource(item.iconRes)

        val label = itemView.findViewById<TextView>(R.id.imb_label)
        label.setText(item.labelRes)

        itemView.contentDescription = App.getInstance().resources.getString(item.contentDes);
    }

    override fun copy(): BaseItem {
        return ProjectMenuRVItem(item, isEnabled, isFreeUser)
    }

    /**
     * Any other ProjectMenuRVItem matches regardless of entry, so a changed entry shows up as a
     * content change on the same row.
     */
    override fun areItemsTheSame(otherItem: BaseItem): Boolean {
        return otherItem is ProjectMenuRVItem
    }

    /**
     * Compares selection, isEnabled and the menu entry, so a row given another entry is rebound
     * with its icon and label.
     */
    override fun areContentsTheSame(otherItem: BaseItem): Boolean {
        // Example: same entry and selection but isEnabled going from true to false gives false
        // here, so the row is rebound and itemView.isEnabled updated.
        return super.areContentsTheSame(otherItem) && (otherItem as ProjectMenuRVItem).isEnabled == this.isEnabled &&
                otherItem.item == this.item
    }

}
