/*
 * Binds each cart line to a row showing its name, quantity and line total. The adapter keeps the
 * list it is given and only changes it through replaceAll.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.cart.CartItem

/**
 * Read-only list of the cart's services on the checkout screen.
 */
class CheckoutServiceAdapter(
    private var items: List<CartItem>
) : RecyclerView.Adapter<CheckoutServiceAdapter.CheckoutVH>() {

    class CheckoutVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.txtServiceName)
        val qty: TextView = itemView.findViewById(R.id.txtServiceQty)
        val price: TextView = itemView.findViewById(R.id.txtServicePrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckoutVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_checkout_service, parent, false)
        return CheckoutVH(v)
    }

    override fun onBindViewHolder(holder: CheckoutVH, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.qty.text = "x${item.qty}"
        // The line total is price times quantity with no decimals, so 199.0 × 2 shows ₹398.
        holder.price.text = "₹" + String.format("%.0f", item.price * item.qty)
    }

    override fun getItemCount(): Int = items.size

    fun replaceAll(newItems: List<CartItem>) {
        // The new list replaces the old one outright and every row is redrawn, since no per-item
        // difference is computed.
        items = newItems
        notifyDataSetChanged()
    }
}
