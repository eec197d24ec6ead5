/*
 * Menu row for one recording: onBind shows a fixed playing-audio icon and the recording's name. It
 * does not call super.onBind, so the selected state is not applied to the view here; comparisons
 * and copy are inherited from the base unchanged.
 */
package com.qualera.tully.redesign.ui.item.menu

import android.widget.ImageView
import android.widget.TextView
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.R
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter
import com.qualera.tully.redesign.ui.item.BaseItem

class AssetMenuItem(private val recording: Recording):BaseItem() {
    override val layoutId: Int = R.layout.item_asset_menu

    override fun onBind(itemHolder: RecyclerAdapter.ViewHolder) {

        val itemView = itemHolder.itemView

        val icon = itemView.findViewById<ImageView>(R.id.iam_icon)
        icon.setImageResource(R.drawable.ic_playing_audio)

        val name = itemView.findViewById<TextView>(R.id.iam_name)
        name.text = recording.getName()
    }

}
