/*
 * Shows channels in a RecyclerView, each row with its name, logo and programme guide text, and
 * forwards clicks and long clicks to the callbacks. Guide data comes from a map keyed by stream id
 * that updateEpg replaces as a whole, and channels missing from it show "Live stream". A logo is
 * first tried from Picasso's offline cache and is fetched over the network only if that fails.
 */
package com.dalbenex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

class ChannelAdapter(
    private var items: List<IptvChannel>,
    private val onClick: (IptvChannel) -> Unit,
    private val onLongClick: (IptvChannel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    /**
     * Maps a channel's streamId to its now and next programme titles, and is replaced only through
     * updateEpg.
     */
    private var epgItems: Map<Int, Pair<String, String>> = emptyMap()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)

        TvUi.bindFocusableItem(view)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val item = items[position]
        holder.channelName.text = item.name

        val epg = epgItems[item.streamId]
        // A missing or blank now title gives "Live stream", and a blank next title leaves that
        // line empty. For example, ("News", "") shows "Now: News" with no next line.
        holder.epgNowText.text = epg?.first?.takeIf { it.isNotBlank() }?.let { "Now: $it" } ?: "Live stream"
        holder.epgNextText.text = epg?.second?.takeIf { it.isNotBlank() }?.let { "Next: $it" } ?: ""

        if (item.streamIcon.isNotEmpty()) {
            // The offline policy reads only from cache, so a cached logo appears without a network
            // call.
            Picasso.get()
                .load(item.streamIcon)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .fit()
                .centerInside()
                .into(holder.channelLogo, object : Callback {
                    override fun onSuccess() {}

                    // On a cache miss the same URL is loaded again, this time with network access
                    // allowed.
                    override fun onError(e: Exception) {
                        Picasso.get()
                            .load(item.streamIcon)
                            .fit()
                            .centerInside()
                            .into(holder.channelLogo)
                    }
                })
        } else {
            // Cancels a pending load and clears the logo so a recycled row doesn't keep or later get
            // the previous channel's icon.
            Picasso.get().cancelRequest(holder.channelLogo)
            holder.channelLogo.setImageDrawable(null)
        }

        holder.itemView.setOnClickListener {
            onClick(item)
        }

        holder.itemView.setOnLongClickListener {
            onLongClick(item)
            // Returning true marks the long press as handled, so no click follows it.
            true
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<IptvChannel>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun updateEpg(newEpg: Map<Int, Pair<String, String>>) {
        epgItems = newEpg
        // All rows are rebound so the visible ones pick up the new guide text.
        notifyDataSetChanged()
    }

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val channelName: TextView = view.findViewById(R.id.channelName)
        val channelLogo: ImageView = view.findViewById(R.id.channelLogo)
        val epgNowText: TextView = view.findViewById(R.id.epgNowText)
        val epgNextText: TextView = view.findViewById(R.id.epgNextText)
    }
}
