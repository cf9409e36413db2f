/*
 * Shows a list of categories in a RecyclerView, highlighting the selected one and whichever row
 * has focus. A click records the item's id as selected, rebinds every row so only that one shows
 * as selected, then passes the item to the callback. setSelectedCategory makes the same selection
 * change without calling back. A focus change restyles just that row, and focus takes priority
 * over selection.
 */
package com.dalbenex.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private var items: List<IptvCategory>,
    private val onClick: (IptvCategory) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * Starts as "all", so a category with that id shows as selected until another is chosen.
     */
    private var selectedCategoryId: String = "all"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        view.isFocusable = true
        view.isClickable = true
        // Rows take focus from key navigation but not from touch, so a tap clicks straight away
        // instead of only focusing the row.
        view.isFocusableInTouchMode = false
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val item = items[position]
        holder.categoryName.text = item.name
        applyCategoryStyle(
            view = holder.categoryName,
            selected = item.id == selectedCategoryId,
            focused = holder.itemView.hasFocus()
        )

        holder.itemView.setOnClickListener {
            selectedCategoryId = item.id
            // Rebinding all rows clears the old selection's highlight before the callback runs.
            notifyDataSetChanged()
            onClick(item)
        }

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            TvUi.applyFocusState(view, hasFocus)
            if (hasFocus) {
                TvUi.keepFocusedItemVisible(view)
            }
            // Uses the new focus value, since hasFocus() as read during binding may be out of
            // date.
            applyCategoryStyle(
                view = holder.categoryName,
                selected = item.id == selectedCategoryId,
                focused = hasFocus
            )
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateItems(newItems: List<IptvCategory>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun setSelectedCategory(categoryId: String) {
        selectedCategoryId = categoryId
        notifyDataSetChanged()
    }

    private fun applyCategoryStyle(view: TextView, selected: Boolean, focused: Boolean) {
        // Focus wins over selection: a focused row that is also selected gets the dark focused
        // colours, not the bright selected ones.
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

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val categoryName: TextView = view.findViewById(R.id.categoryName)
    }
}
