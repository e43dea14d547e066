/*
 * Shows a list of services in a RecyclerView, one row per ServiceDto with its name, a price text
 * and a thumbnail loaded with Glide. A tapped row hands its item to the onClick callback. The
 * whole list is swapped through update, which redraws every row.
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
import com.taldatix.user.network.ServiceDto

class SearchServiceAdapter(
    private var items: List<ServiceDto>,
    private val onClick: (ServiceDto) -> Unit
) : RecyclerView.Adapter<SearchServiceAdapter.VH>() {

    /**
     * Looks up the three row views once per holder, so rebinding a reused holder does not search
     * the view tree again.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img: ImageView = itemView.findViewById(R.id.imgSearchService)
        val name: TextView = itemView.findViewById(R.id.txtSearchServiceName)
        val price: TextView = itemView.findViewById(R.id.txtSearchServicePrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_service, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        holder.name.text = item.name
        holder.price.text = "" + String.format("", item.base_price)

        val imageUrl = item.thumb_image

        // A null or blank thumbnail skips Glide and sets the gallery icon directly, so a reused
        // row does not keep the previous item's picture.
        if (!imageUrl.isNullOrBlank()) {

            // Relative image paths are resolved against the site root
            val finalUrl = if (imageUrl.startsWith("http")) {
                imageUrl
            } else {
                "https://homeservices.example/${imageUrl.trimStart(*charArrayOf())}"
            }

            // The same gallery icon serves as the placeholder while loading and as the fallback
            // when the load fails.
            Glide.with(holder.itemView)
                .load(finalUrl)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery)
                .into(holder.img)

        } else {
            holder.img.setImageResource(android.R.drawable.ic_menu_gallery)
        }

        // The listener captures the item bound at this point, so a tap reports whatever item the
        // holder showed most recently.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * Replaces the list reference without any diffing; notifyDataSetChanged makes every visible
     * row rebind from the new list.
     */
    fun update(newItems: List<ServiceDto>) {
        items = newItems
        notifyDataSetChanged()
    }
}
