/*
 * Shows cart lines with quantity controls that edit the CartItem objects and the adapter's list in
 * place, save each new quantity through CartManager, and then call onCartChanged so the host can
 * refresh. Plus and minus update the row's views directly instead of rebinding. Dropping a
 * quantity to zero removes the row. replaceAll refills the same MutableList instance passed to the
 * constructor, so any other holder of that list sees the change.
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
import com.taldatix.user.cart.CartItem
import com.taldatix.user.cart.CartManager

class CartItemAdapter(
    private var items: MutableList<CartItem>,
    private val onCartChanged: () -> Unit
) : RecyclerView.Adapter<CartItemAdapter.CartViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cart, parent, false)
        return CartViewHolder(view)
    }

    override fun onBindViewHolder(holder: CartViewHolder, position: Int) {
        val item = items[position]

        holder.name.text = item.name
        holder.txtQty.text = item.qty.toString()
        // The shown price is the line total rounded to whole units, e.g. price 99.5 and qty 3 give
        // 298.5, printed as "₹299".
        holder.price.text = "₹" +
                String.format("%.0f", item.price * item.qty)

        // Load image
        val imageUrl = item.image
        if (!imageUrl.isNullOrBlank()) {
            // Values starting with "http" (which includes https) are used as given; anything else
            // is treated as a path on a fixed host, with leading slashes trimmed so exactly one
            // slash separates host and path.
            val finalUrl =
                if (imageUrl.startsWith("http")) imageUrl
                else "https://app-host.example/${imageUrl.trimStart('/')}"

            Glide.with(holder.itemView)
                .load(finalUrl)
                .into(holder.image)
        } else {
            holder.image.setImageResource(android.R.color.darker_gray)
        }

        val context = holder.itemView.context

        // ----- PLUS BUTTON -----
        holder.btnPlus.setOnClickListener {

            // Computed from the item's current qty at click time, not from the value shown at
            // bind, so repeated taps keep counting up.
            val newQty = item.qty + 1

            // Update RecyclerView UI
            item.qty = newQty
            holder.txtQty.text = newQty.toString()
            holder.price.text = "₹" +
                    String.format("%.0f", item.price * newQty)

            // Persist the new quantity
            CartManager.updateQty(context, item.serviceId, newQty)

            // Notify listener
            onCartChanged()
        }

        // ----- MINUS BUTTON -----
        holder.btnMinus.setOnClickListener {

            // At qty 1 a tap gives 0, which removes the line instead of showing zero.
            val newQty = item.qty - 1

            if (newQty <= 0) {

                // The position is looked up at click time because earlier removals shift rows
                // after this holder was bound; NO_POSITION means the holder is already leaving the
                // list, and the tap is ignored.
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) {

                    // The item is taken from the list at that position, then its quantity is saved
                    // as 0 and the row is animated out.
                    val removedItem = items.removeAt(pos)
                    CartManager.updateQty(context, removedItem.serviceId, 0)
                    notifyItemRemoved(pos)

                    onCartChanged()
                }

            } else {
                // Update View
                item.qty = newQty
                holder.txtQty.text = newQty.toString()
                holder.price.text = "₹" +
                        String.format("%.0f", item.price * newQty)

                // Persist the new quantity
                CartManager.updateQty(context, item.serviceId, newQty)

                onCartChanged()
            }
        }
    }

    override fun getItemCount() = items.size

    /**
     * Clears and refills the existing list rather than swapping the reference, so the click
     * handlers above keep working on the same list.
     */
    fun replaceAll(newItems: List<CartItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    class CartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.imgService)
        val name: TextView = itemView.findViewById(R.id.txtServiceName)
        val price: TextView = itemView.findViewById(R.id.txtPrice)

        val layoutQty: View = itemView.findViewById(R.id.layoutQty)
        val btnMinus: TextView = itemView.findViewById(R.id.btnMinus)
        val txtQty: TextView = itemView.findViewById(R.id.txtQty)
        val btnPlus: TextView = itemView.findViewById(R.id.btnPlus)
    }
}
