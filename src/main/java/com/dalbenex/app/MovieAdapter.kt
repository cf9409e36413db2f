/*
 * Binds a list of MovieItem values into a RecyclerView, either as list rows or as posters, and
 * passes clicks and long-clicks back to the caller. The current list and the poster flag are the
 * adapter's only mutable state, and updateItems and setPosterMode replace them and redraw every
 * row. isWatched is asked at bind time, so a watched marker only changes when its row is rebound.
 */
package com.dalbenex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class MovieAdapter(
    private var items: List<MovieItem>,
    private val onClick: (MovieItem) -> Unit,
    private val onLongClick: (MovieItem) -> Unit,
    private val isWatched: (MovieItem) -> Boolean = { false }
) : RecyclerView.Adapter<MovieAdapter.ViewHolder>() {

    // Drives getItemViewType: true gives type 1, the poster layout, for every row, and false gives
    // type 0.
    private var posterMode = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.seriesCover)
        val name: TextView = view.findViewById(R.id.seriesName)
        val synopsis: TextView = view.findViewById(R.id.seriesSynopsis)
        val watchedMarker: TextView = view.findViewById(R.id.watchedMarker)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(if (viewType == 1) R.layout.item_movie_poster else R.layout.item_series, parent, false)
        TvUi.bindFocusableItem(view)
        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int = if (posterMode) 1 else 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.synopsis.text = item.synopsis
        // A blank synopsis collapses its view with GONE so it takes no space.
        holder.synopsis.visibility = if (item.synopsis.isBlank()) View.GONE else View.VISIBLE
        holder.watchedMarker.visibility = if (isWatched(item)) View.VISIBLE else View.GONE

        // A blank cover skips Picasso and shows the fallback icon directly, after cancelling a load
        // this recycled row may still have running; a failed load ends on the same icon.
        if (item.cover.isNotBlank()) {
            Picasso.get().load(item.cover)
                .placeholder(android.R.drawable.ic_menu_report_image)
                .error(android.R.drawable.ic_menu_report_image)
                .into(holder.cover)
        } else {
            Picasso.get().cancelRequest(holder.cover)
            holder.cover.setImageResource(android.R.drawable.ic_menu_report_image)
        }

        // Listeners are reset on each bind so a recycled view reports the item it now shows, not
        // an earlier one.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener { onLongClick(item); true }
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<MovieItem>) {
        items = newItems
        // Every row is redrawn, since no diff is computed between the old and new list.
        notifyDataSetChanged()
    }

    fun setPosterMode(enabled: Boolean) {
        // Skipping an unchanged mode avoids a needless full redraw.
        if (posterMode != enabled) {
            posterMode = enabled
            notifyDataSetChanged()
        }
    }
}
