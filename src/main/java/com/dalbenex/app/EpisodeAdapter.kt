/*
 * Shows episodes in a RecyclerView, one inflated row per item, with title, season and episode
 * label, synopsis, watched marker and a Picasso-loaded picture. The caller supplies the list, a
 * click callback and a watched predicate that returns false for every item unless one is given.
 * updateItems replaces the list, while refreshWatchedMarkers only rebinds rows so the predicate is
 * asked again.
 */
package com.dalbenex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class EpisodeAdapter(
    private var items: List<EpisodeItem>,
    private val onClick: (EpisodeItem) -> Unit,
    private val isWatched: (EpisodeItem) -> Boolean = { false }
) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        // Focus setup runs once per inflated row, not on every bind.
        TvUi.bindFocusableItem(view)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.episodeTitle.text = item.title
        holder.episodeMeta.text = metaLabel(item)
        holder.synopsis.text = item.synopsis.ifBlank { "No synopsis available." }
        // The predicate is called on each bind, so a changed watched state shows only after a
        // rebind.
        holder.watchedMarker.visibility = if (isWatched(item)) View.VISIBLE else View.GONE

        // Rows are recycled, so the blank branch must cancel a pending load and still set the
        // fallback icon, or a previous episode's picture would stay or arrive later.
        if (item.image.isNotBlank()) {
            Picasso.get()
                .load(item.image)
                .placeholder(android.R.drawable.ic_menu_report_image)
                .error(android.R.drawable.ic_menu_report_image)
                .into(holder.image)
        } else {
            Picasso.get().cancelRequest(holder.image)
            holder.image.setImageResource(android.R.drawable.ic_menu_report_image)
        }

        // Both listeners are set again on every bind because holders are reused; each closure
        // captures the item for this position, and the row and the play button fire the same
        // callback.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.playButton.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<EpisodeItem>) {
        items = newItems
        // No per-item diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun refreshWatchedMarkers() {
        notifyDataSetChanged()
    }

    private fun metaLabel(item: EpisodeItem): String {
        // A blank number shows as "?", so season "2" with episode "" gives "Season 2 • Episode ?".
        val season = item.seasonNumber.ifBlank { "?" }
        val episode = item.episodeNumber.ifBlank { "?" }
        return "Season $season • Episode $episode"
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.episodeImage)
        val episodeTitle: TextView = view.findViewById(R.id.episodeTitle)
        val episodeMeta: TextView = view.findViewById(R.id.episodeMeta)
        val synopsis: TextView = view.findViewById(R.id.episodeSynopsis)
        val watchedMarker: TextView = view.findViewById(R.id.episodeWatchedMarker)
        val playButton: TextView = view.findViewById(R.id.episodePlayButton)
    }
}
