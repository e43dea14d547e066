/*
 * Shows highlight groups as tappable cards, each with a title and an image. The image comes from
 * the group's own icon, or else from its first service or first category, and is loaded with
 * Glide. Rows with no image path get a gray fill instead. The list can only be replaced through
 * update, which redraws every row.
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
import com.taldatix.user.network.HomeHighlightGroupDto

/**
 * onClick receives the group bound to the tapped row.
 */
class SpecialOffersAdapter(
    private var items: List<HomeHighlightGroupDto>,
    private val onClick: (HomeHighlightGroupDto) -> Unit
) : RecyclerView.Adapter<SpecialOffersAdapter.OfferViewHolder>() {

    class OfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.txtOfferTitle)
        val image: ImageView = itemView.findViewById(R.id.imgOffer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_special_offer, parent, false)
        return OfferViewHolder(view)
    }

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title

        // Prefer offer image (icon) if provided, else fallback to first service/category image
        val imgPath = if (!item.icon.isNullOrBlank()) {
            item.icon
        } else if (!item.services.isNullOrEmpty()) {
            item.services?.firstOrNull()?.thumb_image
        } else if (!item.categories.isNullOrEmpty()) {
            item.categories?.firstOrNull()?.icon
        } else {
            null
        }

        if (!imgPath.isNullOrBlank()) {
            // Paths that begin with http (including https) are used as they are. Others have
            // leading slashes stripped before the base URL is added, so "/img/a.png" and
            // "img/a.png" give the same URL.
            val finalUrl = if (imgPath.startsWith("http")) imgPath else "https://assets.example/${imgPath.trimStart('/')}"
            Glide.with(holder.itemView).load(finalUrl).into(holder.image)
        } else {
            // Rows without any usable path show a plain gray fill.
            holder.image.setImageResource(android.R.color.darker_gray)
        }

        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size

    fun update(newItems: List<HomeHighlightGroupDto>) {
        items = newItems
        // No diff is computed, so every row is rebound.
        notifyDataSetChanged()
    }
}
