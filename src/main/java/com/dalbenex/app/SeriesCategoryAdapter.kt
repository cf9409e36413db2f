package com.dalbenex.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SeriesCategoryAdapter(
    private var items: List<SeriesCategory>,
    private val onClick: (SeriesCategory) -> Unit
) : RecyclerView.Adapter<SeriesCategoryAdapter.ViewHolder>() {

    /**
     * "all" counts as selected until a click or setSelectedCategory changes it.
     */
    private var selectedCategoryId: String = "all"

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.categoryName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        view.isFocusable = true
        view.isClickable = true
        // With touch-mode focus off, a tap clicks on the first touch instead of only taking focus.
        view.isFocusableInTouchMode = false
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // The style uses the view's current focus because a recycled view can already hold focus
        // when bound.
        applyCategoryStyle(holder.name, item.id == selectedCategoryId, holder.itemView.hasFocus())

        holder.itemView.setOnClickListener {
            // The selection is stored before rebinding all rows so the previous row loses its
            // highlight, then the callback runs.
            selectedCategoryId = item.id
            notifyDataSetChanged()
            onClick(item)
        }

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            TvUi.applyFocusState(view, hasFocus)
            if (hasFocus) TvUi.keepFocusedItemVisible(view)
            // The selected state is recomputed from selectedCategoryId each time focus changes,
            // not captured at bind.
            applyCategoryStyle(holder.name, item.id == selectedCategoryId, hasFocus)
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<SeriesCategory>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun setSelectedCategory(categoryId: String) {
        selectedCategoryId = categoryId
        notifyDataSetChanged()
    }

    private fun applyCategoryStyle(view: TextView, selected: Boolean, focused: Boolean) {
        // Focus outranks selection, so a focused selected row shows the focus colours.
        when {
            focused -> {
                view.setBackgroundColor(Color.parseColor("#1F5E2E"))
                view.setTextColor(Color.WHITE)
            }
            selected -> {
                view.setBackgroundColor(Color.parseColor("#2ED46F"))
                view.setTextColor(Color.BLACK)
            }
            else -> {
                view.setBackgroundColor(Color.parseColor("#0F2A0F"))
                view.setTextColor(Color.parseColor("#2ED46F"))
            }
        }
    }
}
