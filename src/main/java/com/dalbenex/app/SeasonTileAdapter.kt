/*
 * Shows each SeasonGroup as a clickable text tile in a RecyclerView and passes the tapped group to
 * the onClick callback. Tiles are built in code, not inflated from a layout. The whole list is
 * swapped through updateItems.
 */
package com.dalbenex.app

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SeasonTileAdapter(
    private var items: List<SeasonGroup>,
    private val onClick: (SeasonGroup) -> Unit
) : RecyclerView.Adapter<SeasonTileAdapter.ViewHolder>() {

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val textView = TextView(parent.context).apply {
            // The tile height and margins are raw pixel counts and are not scaled by screen
            // density.
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                230
            ).apply {
                setMargins(12, 12, 12, 12)
            }
            gravity = Gravity.CENTER
            textSize = 17f
            maxLines = 3
            includeFontPadding = false
            setPadding(14, 14, 14, 14)
            setTextColor(Color.parseColor("#2ED46F"))
            setShadowLayer(10f, 0f, 0f, Color.parseColor("#2ED46F"))
            background = parent.context.getDrawable(R.drawable.matrix_button_3d)
            TvUi.bindFocusableItem(this)
        }
        return ViewHolder(textView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val season = items[position]
        // A seasonNumber of "2" with 10 episodes shows "SEASON 2" above "10 EPISODES".
        holder.textView.text = "SEASON ${season.seasonNumber}\n${season.episodes.size} EPISODES"
        // The listener is set again on every bind, so a recycled tile reports the season now bound
        // to it.
        holder.textView.setOnClickListener { onClick(season) }
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<SeasonGroup>) {
        items = newItems
        // No diff is computed, so every visible tile is rebound after each update.
        notifyDataSetChanged()
    }
}
