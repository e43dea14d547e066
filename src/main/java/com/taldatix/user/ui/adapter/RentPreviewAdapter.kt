/*
 * Shows rental items as preview rows: each row gets the item's name, one price line, an image
 * loaded through Glide, and a click that hands the item back to the caller. The list lives in a
 * mutable field that update replaces wholesale before every row is redrawn.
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
import com.taldatix.user.network.RentItemDto

class RentPreviewAdapter(
    private var items: List<RentItemDto>,
    private val onClick: (RentItemDto) -> Unit
) : RecyclerView.Adapter<RentPreviewAdapter.VH>() {

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img: ImageView = itemView.findViewById(R.id.imgRentPreview)
        val name: TextView = itemView.findViewById(R.id.txtRentPreviewName)
        val price: TextView = itemView.findViewById(R.id.txtRentPreviewPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rent_preview, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.name

        val lines = mutableListOf<String>()
        // Prices are tried in daily, monthly, one-time order, and null or non-positive ones are
        // skipped, so the first surviving one is shown; e.g. daily 0 and monthly 1500.7 show
        // ₹1500/month, since toInt truncates.
        item.daily_price?.takeIf { it > 0 }?.let { lines.add("₹${it.toInt()}/day") }
        item.monthly_price?.takeIf { it > 0 }?.let { lines.add("₹${it.toInt()}/month") }
        item.one_time_price?.takeIf { it > 0 }?.let { lines.add("₹${it.toInt()}") }
        // No positive price leaves the text empty.
        holder.price.text = lines.firstOrNull() ?: ""

        val ctx = holder.itemView.context
        val imageUrl = item.image_url
        // Null, empty or whitespace-only URLs skip Glide and show the gallery icon directly.
        if (!imageUrl.isNullOrBlank()) {
            // Relative paths are resolved against the backend host
            val finalUrl = if (imageUrl.startsWith("http")) {
                imageUrl
            } else {
                "https://app.example/${imageUrl.trimStart('/')}"
            }
            // Placeholder and error use the same gallery icon, so a failed load looks the same as
            // a missing image.
            Glide.with(ctx)
                .load(finalUrl)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery)
                .into(holder.img)
        } else {
            holder.img.setImageResource(android.R.drawable.ic_menu_gallery)
        }

        // The listener is set again on every bind so a recycled row reports the item it currently
        // shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    fun update(newItems: List<RentItemDto>) {
        items = newItems
        // Every row is redrawn because no diff between the old and new lists is computed.
        notifyDataSetChanged()
    }
}
