/*
 * Binds a list of service records into RecyclerView rows that show the name, description, price,
 * an optional duration, a thumbnail, a rating line and cart quantity controls. onCreateViewHolder
 * inflates a row, and the holder looks up its views once. onBindViewHolder fills those views for
 * one position and attaches listeners that capture that position's item. The cart quantity is read
 * from CartManager only at bind time. After that, the plus and minus buttons take the current
 * count from the quantity text view, change it, and write the new count back to CartManager.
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
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.ServiceDto

/**
 * onClick fires for both a row tap and the details button, and onAddToCart fires after every add,
 * plus or minus press.
 */
class ServiceListAdapter(
    private var items: List<ServiceDto>,
    private val onClick: (ServiceDto) -> Unit,
    private val onAddToCart: (ServiceDto) -> Unit
) : RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder>() {

    /**
     * Looks up each view once per inflated row, so binding never has to search the layout again.
     */
    class ServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.imgService)
        val name: TextView = itemView.findViewById(R.id.txtServiceName)
        val desc: TextView = itemView.findViewById(R.id.txtServiceDesc)
        val price: TextView = itemView.findViewById(R.id.txtServicePrice)
        val duration: TextView = itemView.findViewById(R.id.txtServiceDuration)
        val rating: TextView = itemView.findViewById(R.id.txtServiceRating)

        // buttons
        val btnViewDetails: View = itemView.findViewById(R.id.btnViewDetails)

        // Add to cart / qty area
        val btnAdd: View = itemView.findViewById(R.id.btnAddToCart)
        /**
         * Only one of layoutQty and btnAdd is visible after a bind, depending on whether the
         * stored quantity is above zero.
         */
        val layoutQty: View = itemView.findViewById(R.id.layoutQty)
        val btnMinus: TextView = itemView.findViewById(R.id.btnMinus)
        val txtQty: TextView = itemView.findViewById(R.id.txtQty)
        val btnPlus: TextView = itemView.findViewById(R.id.btnPlus)
    }

    /**
     * Counts below 1000 come back as plain digits, for example 999 gives "999". Larger counts are
     * scaled first, for example 2500 is passed to the formatter as 2.5 and 3,200,000 as 3.2.
     */
    private fun formatCount(count: Int): String {
        return when {
            count < 1000 -> count.toString()
            count < 1_000_000 -> String.format("", count / 1000.0).replace("", "")
            else -> String.format("", count / 1_000_000.0).replace("", "")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_service, parent, false)
        return ServiceViewHolder(v)
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        // The position must index into the current list, and update keeps this true by swapping
        // the list and notifying in one step.
        val item = items[position]

        holder.name.text = item.name
        holder.desc.text = item.short_desc ?: ""
        holder.price.text = "" + String.format("", item.base_price)



        // duration
        val dur = item.approx_duration_min
        // A null, zero or negative duration hides the view with GONE, so the row leaves no blank
        // gap.
        if (dur != null && dur > 0) {
            // For example, 135 minutes splits into 2 hours and 15 minutes, 60 minutes gives 1 hour
            // with no minute part, and 45 minutes gives only "45 min".
            val hours = dur / 60
            val minutes = dur % 60

            val timeText = buildString {
                append("Approx ")
                if (hours > 0) {
                    append(hours)
                    append("")
                    if (hours > 1) append("")
                }
                if (minutes > 0) {
                    // The space is added only when both an hour part and a minute part are
                    // present.
                    if (hours > 0) append(" ")
                    append(minutes).append(" min")
                }
            }

            holder.duration.visibility = View.VISIBLE
            holder.duration.text = timeText
        } else {
            holder.duration.visibility = View.GONE
        }

        // image
        val imgUrl = item.thumb_image
        // A value that starts with "http" is used as given, while any other value is treated as a
        // relative path and the base URL is put in front of it.
        if (!imgUrl.isNullOrBlank()) {
            val finalUrl =
                if (imgUrl.startsWith("http")) imgUrl
                else "https://services.example/" + imgUrl.trimStart(*charArrayOf())

            Glide.with(holder.itemView)
                .load(finalUrl)
                .into(holder.image)
        } else {
            // A load still pending for the row's last service must not land here.
            Glide.with(holder.itemView).clear(holder.image)
            // Recycled rows would otherwise keep showing the previous service's thumbnail.
            holder.image.setImageResource(android.R.color.darker_gray)
        }

        // clicks
        holder.itemView.setOnClickListener { onClick(item) }
        holder.btnViewDetails.setOnClickListener { onClick(item) }

// rating + reviews (prefer avg_rating and rating_count, fallback to booking count)
        val avg = item.avg_rating
        // The elvis operator falls back only when rating_count is null, so a rating_count of 0
        // hides the line instead of using total_booked.
        val reviewCount = item.rating_count ?: item.total_booked

        // With both an average and a count, the line shows both. With only a count, it shows the
        // count alone. With neither, the line is hidden.
        if (avg != null && avg > 0.0 && reviewCount != null && reviewCount > 0) {
            holder.rating.visibility = View.VISIBLE
            holder.rating.text = "" +
                String.format("", avg).trimEnd('0').trimEnd(*charArrayOf()) +
                " (" + formatCount(reviewCount) + " reviews)"
        } else if (reviewCount != null && reviewCount > 0) {
            holder.rating.visibility = View.VISIBLE
            holder.rating.text = "(${formatCount(reviewCount)} reviews)"
        } else {
            holder.rating.visibility = View.GONE
        }


            // ---------------- ADD TO CART BUTTONS ----------------
        val ctx = holder.itemView.context
        // This stored count decides whether the Add button or the quantity controls appear.
        val qty = CartManager.getQtyForService(ctx, item.id)

        if (qty > 0) {
            holder.btnAdd.visibility = View.GONE
            holder.layoutQty.visibility = View.VISIBLE
            holder.txtQty.text = qty.toString()
        } else {
            holder.btnAdd.visibility = View.VISIBLE
            holder.layoutQty.visibility = View.GONE
        }

        // The quantity text is set to "1" directly, without reading the count back from
        // CartManager.
        holder.btnAdd.setOnClickListener {
            CartManager.addItem(ctx, item, 1)
            holder.btnAdd.visibility = View.GONE
            holder.layoutQty.visibility = View.VISIBLE
            holder.txtQty.text = "1"
            onAddToCart(item)
        }

        holder.btnPlus.setOnClickListener {
            // Text that is blank or not a number counts as 0, so plus then writes 1.
            var current = holder.txtQty.text.toString().toIntOrNull() ?: 0
            current++
            holder.txtQty.text = current.toString()
            CartManager.updateQty(ctx, item.id, current)
            onAddToCart(item)
        }

        holder.btnMinus.setOnClickListener {
            var current = holder.txtQty.text.toString().toIntOrNull() ?: 0
            // At 0 or below, the row goes back to the Add button and CartManager receives 0. The
            // old number stays in txtQty until the next bind or press.
            current--

            if (current <= 0) {
                holder.layoutQty.visibility = View.GONE
                holder.btnAdd.visibility = View.VISIBLE
                CartManager.updateQty(ctx, item.id, 0)
            } else {
                holder.txtQty.text = current.toString()
                CartManager.updateQty(ctx, item.id, current)
            }

            // The callback fires on a removal as well as on a decrease.
            onAddToCart(item)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * notifyDataSetChanged is needed because the new list may differ in both size and order.
     */
    fun update(newItems: List<ServiceDto>) {
        items = newItems
        notifyDataSetChanged()
    }
}
