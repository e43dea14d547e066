/*
 * Binds banner DTOs to image cards and reports a tap on a card together with its banner. Text
 * falls back to empty strings. Images load through Glide, and a gallery icon is shown while
 * loading, on failure, or when no URL is given. update replaces the whole list and redraws every
 * row.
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
import com.taldatix.user.network.BannerDto

class BannerAdapter(
    private var items: List<BannerDto>,
    private val onClick: (BannerDto) -> Unit
) : RecyclerView.Adapter<BannerAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // Text fields
        holder.title.text = item.title ?: ""
        holder.subtitle.text = item.subtitle ?: ""

        val ctx = holder.itemView.context

        // Image load
        val url = item.image_url
        // Blank or null URLs take the fallback branch rather than being handed to Glide.
        if (!url.isNullOrBlank()) {

            Glide.with(ctx)
                .load(url)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery)
                .into(holder.img)

        } else {
            // fallback image if URL missing; a load still pending for the holder's last banner is cancelled
            Glide.with(ctx).clear(holder.img)
            // Set after the clear so the recycled ImageView shows the fallback instead of the
            // previous banner's image.
            holder.img.setImageResource(android.R.drawable.ic_menu_gallery)
        }

        // Click listener
        holder.itemView.setOnClickListener {
            // The captured item is the banner bound at this position; a later rebind replaces the
            // listener with one for the new banner.
            onClick(item)
        }
    }

    fun update(newItems: List<BannerDto>) {
        items = newItems
        notifyDataSetChanged()
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img: ImageView = itemView.findViewById(R.id.imgBanner)
        val title: TextView = itemView.findViewById(R.id.txtBannerTitle)
        val subtitle: TextView = itemView.findViewById(R.id.txtBannerSubtitle)
    }
}
