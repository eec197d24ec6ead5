/*
 * Shows rhyme strings in a RecyclerView, one inflated text row per string, and reports row clicks
 * with the row's position and text. updateData replaces the whole list and redraws every row. An
 * empty list becomes a single blank row, which is drawn without its side and bottom views.
 */
package com.qualera.tully.redesign.adapter.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualera.tully.R

class RhymeSuggestionAdapter(
        private var dataset: MutableList<String> = mutableListOf(),
        private val clickListener: ((position: Int, item: String) -> Unit)? = null
) : RecyclerView.Adapter<RhymeSuggestionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rhyme_text, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val adapterPosition = holder.adapterPosition
        val item = dataset[adapterPosition]
        holder.itemView.findViewById<TextView>(R.id.it_text).text = item
        // A blank item, such as the single-space placeholder from updateData, hides the side and
        // bottom views; a real item shows them again on a recycled holder.
        if (item.trim().isEmpty()) {
            holder.itemView.findViewById<View>(R.id.sideView).visibility = View.GONE
            holder.itemView.findViewById<View>(R.id.bottomView).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.sideView).visibility = View.VISIBLE
            holder.itemView.findViewById<View>(R.id.bottomView).visibility = View.VISIBLE
        }
        holder.itemView.setOnClickListener {
            // The position is read from the holder when the click happens, while the text is the
            // one captured at bind time.
            clickListener?.invoke(holder.adapterPosition, item)
        }
    }

    override fun getItemCount() = dataset.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    fun updateData(dataset: MutableList<String>) {
        /**
         * The caller's list is kept by reference, so the blank row added below also lands in the
         * caller's own list.
         */
        this.dataset = dataset
        // An empty list still shows a single blank row
        if (dataset.isEmpty()) {
            this.dataset.add(" ")
        }
        /**
         * No diff is computed, so every row is rebound.
         */
        notifyDataSetChanged()
    }
}
