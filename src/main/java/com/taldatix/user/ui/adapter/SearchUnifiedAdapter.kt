/*
 * Renders mixed search results (services, categories, sub categories and rent items) from one list
 * of SearchRow values in a single RecyclerView. getItemViewType maps each row kind to a type code,
 * and onCreateViewHolder builds a SuggestionVH for that code. onBindViewHolder then casts the
 * holder and calls the bind method for the row's kind. Each bind method fills the title, a type
 * label and an image, and wires the matching click callback. update replaces the whole row list
 * and redraws it.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.taldatix.user.R
import com.taldatix.user.network.CategoryDto
import com.taldatix.user.network.RentItemDto
import com.taldatix.user.network.ServiceDto
import com.taldatix.user.network.SubCategoryDto

class SearchUnifiedAdapter(
    private var rows: List<SearchRow>,
    private val onServiceClick: (ServiceDto) -> Unit,
    private val onCategoryClick: (CategoryDto) -> Unit,
    private val onSubCategoryClick: (SubCategoryDto) -> Unit,
    private val onRentClick: (RentItemDto) -> Unit,
    private val onCartChanged: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaces the rows and requests a full redraw; because no per-item change events are sent,
     * insertions and removals are not animated.
     */
    fun update(newRows: List<SearchRow>) {
        rows = newRows
        notifyDataSetChanged()
    }

    /**
     * This when has no else branch, which compiles only if SearchRow is sealed with exactly these
     * four kinds. A new kind therefore needs its own code here.
     */
    override fun getItemViewType(position: Int): Int {
        return when (rows[position]) {
            is SearchRow.ServiceItem -> VT_SERVICE
            is SearchRow.CategoryItem -> VT_CATEGORY
            is SearchRow.SubCategoryItem -> VT_SUB_CATEGORY
            is SearchRow.RentItem -> VT_RENT
        }
    }

    /**
     * Every type code, including an unknown one, gets the same suggestion layout and holder class,
     * so the casts in onBindViewHolder hold for every row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)

        return when (viewType) {

            VT_SERVICE -> {
                SuggestionVH(inf.inflate(R.layout.item_search_suggestion, parent, false))
            }

            VT_CATEGORY -> {
                SuggestionVH(inf.inflate(R.layout.item_search_suggestion, parent, false))
            }

            VT_SUB_CATEGORY -> {
                SuggestionVH(inf.inflate(R.layout.item_search_suggestion, parent, false))
            }

            VT_RENT -> {
                SuggestionVH(inf.inflate(R.layout.item_search_suggestion, parent, false))
            }

            else -> SuggestionVH(inf.inflate(R.layout.item_search_suggestion, parent, false))
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The row is read again by position and must match the type chosen in getItemViewType for
        // that position. Since only SuggestionVH is ever created, the cast succeeds for each
        // branch.
        when (val row = rows[position]) {

            is SearchRow.ServiceItem -> {
                (holder as SuggestionVH).bindService(row.item, onServiceClick)
            }

            is SearchRow.CategoryItem -> {
                (holder as SuggestionVH).bindCategory(row.item, onCategoryClick)
            }

            is SearchRow.SubCategoryItem -> {
                (holder as SuggestionVH).bindSubCategory(row.item, onSubCategoryClick)
            }

            is SearchRow.RentItem -> {
                (holder as SuggestionVH).bindRent(row.item, onRentClick)
            }
        }
    }

    /**
     * Shows any suggestion kind on one row layout. Each bind method sets the title and a fixed
     * type label, loads or sets an image, and installs a click listener that captures that item.
     */
    class SuggestionVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val img = itemView.findViewById<ImageView>(R.id.imgSuggestion)
        private val title = itemView.findViewById<TextView>(R.id.txtSuggestionTitle)
        private val type = itemView.findViewById<TextView>(R.id.txtSuggestionType)

        fun bindCategory(item: CategoryDto, onClick: (CategoryDto) -> Unit) {

            title.text = item.name
            type.text = "Category"

            // Categories always show a bundled drawable rather than loading a remote image.
            img.setImageResource(R.drawable.ic_nav_home)

            itemView.setOnClickListener { onClick(item) }
        }

        fun bindSubCategory(item: SubCategoryDto, onClick: (SubCategoryDto) -> Unit) {

            title.text = item.name
            type.text = "Sub Category"

            bindImage(item.icon)

            itemView.setOnClickListener { onClick(item) }
        }

        fun bindService(item: ServiceDto, onClick: (ServiceDto) -> Unit) {

            title.text = item.name
            type.text = "Service"

            bindImage(item.thumb_image)

            itemView.setOnClickListener { onClick(item) }
        }

        fun bindRent(item: RentItemDto, onClick: (RentItemDto) -> Unit) {

            title.text = item.name
            type.text = "Rent"

            bindImage(item.image_url)

            itemView.setOnClickListener { onClick(item) }
        }

        /**
         * Shared image loading for sub category, service and rent rows. A null or blank value
         * shows the gallery icon. A value starting with http, which also covers https, is loaded
         * unchanged. Any other value gets the site root prefixed, and Glide uses the gallery icon
         * as both the placeholder and the error image.
         */
        private fun bindImage(raw: String?) {

            if (!raw.isNullOrBlank()) {

                // Relative image paths are resolved against the site root
                val finalUrl = if (raw.startsWith("http")) {
                    raw
                } else {
                    "https://homeservices.example/${raw.trimStart(*charArrayOf())}"
                }

                Glide.with(itemView)
                    .load(finalUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(img)

            } else {
                img.setImageResource(android.R.drawable.ic_menu_gallery)
            }
        }
    }

    companion object {
        /**
         * These codes only need to differ from each other within this adapter; getItemViewType
         * produces them and onCreateViewHolder reads them back.
         */
        private const val VT_SERVICE = 2
        private const val VT_CATEGORY = 3
        private const val VT_SUB_CATEGORY = 4
        private const val VT_RENT = 5
    }
}
