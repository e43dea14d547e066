/*
 * Renders each highlight group as a title over a four-column grid of its categories, using a
 * nested adapter built for the group on every bind. Groups appear in the order the caller passes,
 * while category order is set here. Tapping a category hands it to onCategoryClick.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.taldatix.user.R
import com.taldatix.user.network.HomeHighlightCategoryDto
import com.taldatix.user.network.HomeHighlightGroupDto
import com.taldatix.user.network.ServiceDto

/**
 * Home sections: each group's title over a grid of its categories.
 */
class HomeHighlightGroupAdapter(
    private var items: List<HomeHighlightGroupDto>,
    private val onCategoryClick: (HomeHighlightCategoryDto) -> Unit,
    private val onServiceClick: (ServiceDto) -> Unit,
    private val onAddToCart: (ServiceDto) -> Unit
) : RecyclerView.Adapter<HomeHighlightGroupAdapter.GroupVH>() {

    class GroupVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.txtGroupTitle)
        val categories: RecyclerView = itemView.findViewById(R.id.rvGroupCategories)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_highlight_group, parent, false)
        return GroupVH(v)
    }

    override fun onBindViewHolder(holder: GroupVH, position: Int) {
        val group = items[position]
        holder.title.text = group.title
        // A new layout manager and category adapter are built on every bind, so a recycled row
        // never shows the previous group's grid.
        holder.categories.layoutManager = GridLayoutManager(holder.itemView.context, 4)
        // Null categories give an empty grid. Sorting is by sort_order and then by id, and a null
        // sort_order sorts first: (2, id 5), (null, id 9), (1, id 3) come out as ids 9, 3, 5.
        holder.categories.adapter = CategoryAdapter(
            group.categories.orEmpty().sortedWith(compareBy({ it.sort_order }, { it.id }))
        )
    }

    override fun getItemCount(): Int = items.size

    fun update(newItems: List<HomeHighlightGroupDto>) {
        items = newItems
        // Every row is redrawn, so each group's nested adapter is rebuilt as well.
        notifyDataSetChanged()
    }

    private inner class CategoryAdapter(
        private val categories: List<HomeHighlightCategoryDto>
    ) : RecyclerView.Adapter<CategoryAdapter.CategoryVH>() {

        inner class CategoryVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.imgCategoryIcon)
            val name: TextView = itemView.findViewById(R.id.txtCategoryName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryVH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_highlight_category, parent, false)
            return CategoryVH(v)
        }

        override fun onBindViewHolder(holder: CategoryVH, position: Int) {
            val category = categories[position]
            holder.name.text = category.name
            // A null or blank icon gets a gray placeholder. A value starting with http is loaded
            // as it is, and any other value has its leading slashes dropped and is appended to a
            // fixed asset base, so /icons/ac.png becomes the base plus icons/ac.png.
            val icon = category.icon?.trim().orEmpty()
            if (icon.isBlank()) {
                holder.icon.setImageResource(android.R.color.darker_gray)
            } else {
                val url = if (icon.startsWith("http")) icon else "https://assets.example/${icon.trimStart('/')}"
                Glide.with(holder.itemView).load(url).into(holder.icon)
            }
            holder.itemView.setOnClickListener { onCategoryClick(category) }
        }

        override fun getItemCount(): Int = categories.size
    }
}
