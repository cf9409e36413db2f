package com.dalbenex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

/**
 * The series grid: a tap opens the series, a long press toggles it as a favourite.
 */
class SeriesAdapter(
    private var items: List<SeriesItem>,
    private val onClick: (SeriesItem) -> Unit,
    private val onLongClick: (SeriesItem) -> Unit
) : RecyclerView.Adapter<MovieAdapter.ViewHolder>() {

    // item_series is the movie list's row layout too, so MovieAdapter's holder serves it.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_series, parent, false)
        TvUi.bindFocusableItem(view)
        return MovieAdapter.ViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieAdapter.ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.synopsis.text = item.synopsis
        holder.synopsis.visibility = if (item.synopsis.isBlank()) View.GONE else View.VISIBLE
        // Watched marks belong to episodes, which the season screen shows.
        holder.watchedMarker.visibility = View.GONE

        if (item.cover.isNotBlank()) {
            Picasso.get().load(item.cover)
                .placeholder(android.R.drawable.ic_menu_report_image)
                .error(android.R.drawable.ic_menu_report_image)
                .into(holder.cover)
        } else {
            // A recycled row may still have a load running for the series it showed before.
            Picasso.get().cancelRequest(holder.cover)
            holder.cover.setImageResource(android.R.drawable.ic_menu_report_image)
        }

        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener { onLongClick(item); true }
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<SeriesItem>) {
        items = newItems
        notifyDataSetChanged()
    }
}
