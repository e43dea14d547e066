/*
 * Renders ServiceDto rows as cards showing name, discounted price, duration, rating, image and a
 * cart control, and sends taps to callbacks and CartManager. onBindViewHolder works out the shown
 * price from base_price and the discount fields. It then reads the item's cart quantity from
 * CartManager to choose between the ADD button and the minus/plus stepper. ADD, plus and minus
 * change the cart through CartManager, then call notifyItemChanged so the row rebinds and reads
 * the new quantity. update swaps the whole list.
 */
package com.taldatix.user.ui.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.ServiceDto

/**
 * items is var so update can replace it; onClick fires on a tap anywhere on the row, and
 * onAddToCart after each single unit is added.
 */
class PopularServiceAdapter(
    private var items: List<ServiceDto>,
    private val onClick: (ServiceDto) -> Unit,
    private val onAddToCart: (ServiceDto) -> Unit
) : RecyclerView.Adapter<PopularServiceAdapter.ServiceViewHolder>() {

    /**
     * Holds each row's child views, looked up once when the row is inflated, so binding only sets
     * their values.
     */
    class ServiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imgService)
        val discountBadge: TextView = view.findViewById(R.id.txtDiscountBadge)
        val name: TextView = view.findViewById(R.id.txtServiceName)

        val price: TextView = view.findViewById(R.id.txtServicePrice)
        val originalPrice: TextView = view.findViewById(R.id.txtServiceOriginalPrice)

        val duration: TextView = view.findViewById(R.id.txtServiceDuration)
        val rating: TextView = view.findViewById(R.id.txtServiceRating)

        val add: MaterialButton = view.findViewById(R.id.btnAdd)

        /**
         * qtyControl and add are shown one at a time, chosen by the cart quantity in
         * onBindViewHolder.
         */
        val qtyControl: LinearLayout = view.findViewById(R.id.layoutQtyControl)
        val btnMinus: MaterialButton = view.findViewById(R.id.btnQtyMinus)
        val btnPlus: MaterialButton = view.findViewById(R.id.btnQtyPlus)
        val txtQty: TextView = view.findViewById(R.id.txtQty)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_popular_service, parent, false)
        return ServiceViewHolder(view)
    }

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        val item = items[position]

        holder.name.text = item.name

        // -------------------- PRICE & DISCOUNT --------------------
        val base = item.base_price
        // Trimming and lowercasing let " Percent " match "percent"; any other non-blank type is
        // taken as a flat amount off.
        val dtype = item.discount_type?.trim()?.lowercase()
        val dval = item.discount_value ?: 0.0

        // A null discount_value becomes 0.0, so a discount needs both a non-blank type and a value
        // above zero.
        val hasDiscount = !dtype.isNullOrBlank() && dval > 0.0
        var finalPrice = base

        if (hasDiscount) {
            if (dtype == "percent") {
                // Example: base 500 with 20 percent gives 500 - 100 = 400; a value over 100 would
                // go negative and is clamped to 0.
                finalPrice = maxOf(0.0, base - (base * dval / 100.0))
            } else {
                // Example: base 500 with 600 off gives -100, clamped to 0.
                finalPrice = maxOf(0.0, base - dval)
            }
        }

        // Badge
        if (hasDiscount && finalPrice < base) {
            // The badge shows only when the discount really lowers the price, so a base of 0 never
            // gets one; "%.0f" prints a whole number.
            val badgeText = if (dtype == "percent") {
                "${String.format("%.0f", dval)}% OFF"
            } else {
                "₹${String.format("%.0f", dval)} OFF"
            }
            holder.discountBadge.text = badgeText
            holder.discountBadge.visibility = View.VISIBLE
        } else {
            // Text is cleared and the view hidden because holders are recycled and would otherwise
            // keep another row's badge.
            holder.discountBadge.text = ""
            holder.discountBadge.visibility = View.GONE
        }

        // Price display
        if (hasDiscount && finalPrice < base) {
            // Uses the same test as the badge, so the badge and the struck-through original price
            // appear together, e.g. ₹400 next to ₹500.
            holder.price.text = "₹${String.format("%.0f", finalPrice)}"
            holder.originalPrice.visibility = View.VISIBLE
            holder.originalPrice.text = "₹${String.format("%.0f", base)}"
            // OR-ing adds the strike-through flag while keeping the other paint flags.
            holder.originalPrice.paintFlags = holder.originalPrice.paintFlags or
                    Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            holder.price.text = "₹${String.format("%.0f", base)}"
            holder.originalPrice.visibility = View.GONE
            holder.originalPrice.text = ""
        }

        // -------------------- DURATION --------------------
        if (item.approx_duration_min != null && item.approx_duration_min > 0) {
            holder.duration.visibility = View.VISIBLE
            holder.duration.text = "${item.approx_duration_min} min"
        } else {
            // A null, zero or negative duration hides the line.
            holder.duration.text = ""
            holder.duration.visibility = View.GONE
        }


        // -------------------- RATING --------------------
        val avg = item.avg_rating ?: 0.0
        // Missing rating fields fall back to 0.0 and 0, giving "★ 0.0  0 reviews".
        val cnt = item.rating_count ?: 0

        holder.rating.text = "★ ${String.format("%.1f", avg)}  $cnt reviews"

        // -------------------- IMAGE --------------------
        val imageUrl = item.thumb_image
        if (!imageUrl.isNullOrBlank()) {
            // Anything starting with "http" is used as is; other paths are joined to a fixed base
            // after leading slashes are stripped, so "/a.png" and "a.png" give the same URL.
            val finalUrl = if (imageUrl.startsWith("http")) {
                imageUrl
            } else {
                "https://shop.example/" + imageUrl.trimStart('/')
            }

            Glide.with(holder.itemView)
                .load(finalUrl)
                .into(holder.image)
        } else {
            // With no image, a grey colour resource is set in place of a picture.
            holder.image.setImageResource(android.R.color.darker_gray)
        }

        // The listener is set on every bind so it captures this row's item.
        holder.itemView.setOnClickListener { onClick(item) }

        val context = holder.itemView.context
        // The quantity is read on each bind; the cart buttons depend on this, since they only call
        // notifyItemChanged.
        val currentQty = CartManager.getQtyForService(context, item.id)

        // ---------- Update UI from Cart on bind ----------
        if (currentQty > 0) {

            // show qty adjuster, hide ADD
            holder.add.visibility = View.GONE
            holder.qtyControl.visibility = View.VISIBLE
            holder.txtQty.text = currentQty.toString()

        } else {

            // otherwise show ADD button
            holder.qtyControl.visibility = View.GONE
            holder.add.visibility = View.VISIBLE
        }


        // ---------- ADD (for qty = 1) ----------
        holder.add.setOnClickListener {
            // Adds one unit, rebinds the row at its current position so ADD turns into the
            // stepper, then calls onAddToCart.
            CartManager.addItem(context, item, 1)
            notifyItemChanged(holder.bindingAdapterPosition)
            onAddToCart(item)
        }


        // ---------- PLUS ----------
        holder.btnPlus.setOnClickListener {
            // Follows the same path as ADD.
            CartManager.addItem(context, item, 1)
            notifyItemChanged(holder.bindingAdapterPosition)
            onAddToCart(item)
        }


        // ---------- MINUS ----------
        holder.btnMinus.setOnClickListener {

            // Reads the quantity at click time rather than using currentQty from the bind.
            val latestQty = CartManager.getQtyForService(context, item.id)

            if (latestQty > 0) {
                // The check keeps the value passed to updateQty from going below 0; if CartManager
                // then reports 0, the rebind shows ADD.
                CartManager.updateQty(context, item.id, latestQty - 1)
            }

            // After reducing, UI update
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }

    override fun getItemCount(): Int = items.size

    fun update(newItems: List<ServiceDto>) {
        items = newItems
        // Rebinds every row, with no per-item change tracking.
        notifyDataSetChanged()
    }
}
