package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.network.RentItemDto

class RentItemAdapter(
    private var items: List<RentItemDto>,
    private val onRentNow: (RentItemDto) -> Unit
) : RecyclerView.Adapter<RentItemAdapter.RentViewHolder>() {

    inner class RentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgThumb: ImageView = view.findViewById(R.id.imgRentThumb)
        val txtName: TextView = view.findViewById(R.id.txtRentName)
        val txtDescription: TextView = view.findViewById(R.id.txtRentDescription)
        val txtPrices: TextView = view.findViewById(R.id.txtRentPrices)
        val btnRentNow: MaterialButton = view.findViewById(R.id.btnRentNow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rent, parent, false)
        return RentViewHolder(view)
    }

    override fun onBindViewHolder(holder: RentViewHolder, position: Int) {
        val item = items[position]

        // Name + description
        holder.txtName.text = item.name
        // A null description is set to empty text so a recycled row does not keep the previous
        // item's description.
        holder.txtDescription.text = item.description ?: ""

        // Price: daily_price if > 0, else one_time_price if > 0, else fallback text
        val shownPrice = (item.daily_price ?: 0.0).takeIf { it > 0.0 }
            ?: (item.one_time_price ?: 0.0).takeIf { it > 0.0 }

        // shownPrice holds the first positive value of daily_price and one_time_price, or null when
        // neither is above 0. toInt truncates, so 249.9 shows as 249.
        // Only a daily price is shown per day; a one-time price is shown as it is.
        holder.txtPrices.text = if (shownPrice != null) {
            if (shownPrice == item.daily_price) "₹${shownPrice.toInt()}/day" else "₹${shownPrice.toInt()}"
        } else {
            "Price not available"
        }

        // Glide with holder.itemView context
        val context = holder.itemView.context

        if (!item.image_url.isNullOrBlank()) {
            // Values starting with "http" load as given. Other paths are joined to the fixed base
            // host after leading slashes are dropped.
            val finalUrl = if (item.image_url.startsWith("http")) {
                item.image_url
            } else {
                "https://shop.example/" + item.image_url.trimStart('/')
            }

            // The launcher icon covers loading, failed loads and items with no image, so a
            // recycled row does not keep the previous item's picture.
            Glide.with(context)
                .load(finalUrl)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(holder.imgThumb)
        } else {
            // A load still pending for the row's last item must not land here.
            Glide.with(context).clear(holder.imgThumb)
            holder.imgThumb.setImageResource(R.mipmap.ic_launcher)
        }

        // Rent Now button
        holder.btnRentNow.setOnClickListener {
            onRentNow(item)
        }
    }

    override fun getItemCount(): Int = items.size

    fun update(newItems: List<RentItemDto>) {
        items = newItems
        notifyDataSetChanged()
    }
}
