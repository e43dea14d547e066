/*
 * Shows special-offer services as rows with a name, a thumbnail, a view button, and add and
 * quantity controls. Each add, plus or minus press reads the stored count from CartManager, writes
 * the changed count back, fires onAdd, and then redraws through renderQty. renderQty reads
 * CartManager again, so the number shown always comes from the stored cart state rather than from
 * the text on screen.
 */
package com.taldatix.user.ui.adapter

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

class SpecialOfferServicesAdapter(
    private var items: List<ServiceDto>,
    private val onView: (ServiceDto) -> Unit,
    private val onAdd: (ServiceDto) -> Unit
) : RecyclerView.Adapter<SpecialOfferServicesAdapter.SvcVH>() {

    /**
     * Casts to each widget type happen here, once for each inflated row.
     */
    class SvcVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<ImageView>(R.id.imgSvc)
        val name = itemView.findViewById<TextView>(R.id.txtSvcName)
        val btnView = itemView.findViewById<MaterialButton>(R.id.btnView)

        val btnAdd = itemView.findViewById<MaterialButton>(R.id.btnAdd)
        val layoutQty = itemView.findViewById<LinearLayout>(R.id.layoutQty)
        val btnMinus = itemView.findViewById<MaterialButton>(R.id.btnMinus)
        val btnPlus = itemView.findViewById<MaterialButton>(R.id.btnPlus)
        val txtQty = itemView.findViewById<TextView>(R.id.txtQty)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SvcVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_special_offer_service, parent, false)
        return SvcVH(v)
    }

    override fun onBindViewHolder(holder: SvcVH, position: Int) {
        val item = items[position]

        holder.name.text = item.name

        val url = item.thumb_image
        // An absolute "http" value is loaded as given, and any other value gets the base URL
        // prefix first.
        if (!url.isNullOrBlank()) {
            Glide.with(holder.itemView).load(
                if (url.startsWith("http")) url
                else "https://services.example/" + url.trimStart(*charArrayOf())
            ).into(holder.image)
        } else {
            // A load still pending for the row's last service must not land here.
            Glide.with(holder.itemView).clear(holder.image)
            // Without a placeholder, a recycled row would keep showing the previous service's
            // image.
            holder.image.setImageResource(android.R.color.darker_gray)
        }

        // VIEW
        holder.btnView.setOnClickListener {
            // Called with the item bound at this position, because the listener is replaced on
            // every bind.
            onView(item)
        }

        // ---------- QTY LOGIC ----------
        fun renderQty() {
            // renderQty captures this holder and item. A count of zero or less shows Add and
            // resets the text to "0", and any higher count shows the quantity controls.
            val ctx = holder.itemView.context
            val qty = CartManager.getQtyForService(ctx, item.id)

            if (qty <= 0) {
                holder.btnAdd.visibility = View.VISIBLE
                holder.layoutQty.visibility = View.GONE
                holder.txtQty.text = "0"
            } else {
                holder.btnAdd.visibility = View.GONE
                holder.layoutQty.visibility = View.VISIBLE
                holder.txtQty.text = qty.toString()
            }
        }

        // Called at bind time so a recycled holder shows this item's stored count, not the one
        // from its previous item.
        renderQty()

        // ADD
        holder.btnAdd.setOnClickListener {
            // The context is taken from the row view when the press happens.
            val ctx = holder.itemView.context
            CartManager.addItem(ctx, item, 1)
            onAdd(item)
            renderQty()
        }

        // PLUS
        holder.btnPlus.setOnClickListener {
            val ctx = holder.itemView.context
            // For example, a stored count of 2 is written as 3, and renderQty then shows "3".
            val current = CartManager.getQtyForService(ctx, item.id)
            CartManager.updateQty(ctx, item.id, current + 1)
            onAdd(item)
            renderQty()
        }

        // MINUS
        holder.btnMinus.setOnClickListener {
            val ctx = holder.itemView.context
            val current = CartManager.getQtyForService(ctx, item.id)
            // For example, a stored count of 1 is written as 0, and renderQty then sees zero and
            // brings back the Add button.
            CartManager.updateQty(ctx, item.id, current - 1)
            // onAdd fires on decreases too, not only on additions.
            onAdd(item)
            renderQty()
        }
    }

    override fun getItemCount() = items.size

    /**
     * The list is replaced and a full data change is announced, so rebound rows reread their
     * counts from CartManager.
     */
    fun update(newItems: List<ServiceDto>) {
        items = newItems
        notifyDataSetChanged()
    }
}
