/*
 * Shows a fixed list of parts, each row with a name, unit, price, labour charge and category. The
 * list is a val and there is no update method, so new data needs a new adapter.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.network.PartDto

class PartsAdapter(
    private val items: List<PartDto>
) : RecyclerView.Adapter<PartsAdapter.PartVH>() {

    class PartVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.txtPartName)
        val meta: TextView = itemView.findViewById(R.id.txtPartMeta)
        val price: TextView = itemView.findViewById(R.id.txtPartPrice)
        val labour: TextView = itemView.findViewById(R.id.txtPartLabour)
        val category: TextView = itemView.findViewById(R.id.txtPartCategory)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_part, parent, false)
        return PartVH(v)
    }

    override fun onBindViewHolder(holder: PartVH, position: Int) {
        val item = items[position]
        // A null name, unit or category shows as empty text.
        holder.name.text = item.name ?: ""
        holder.meta.text = item.unit ?: ""
        // A missing price or labour charge prints as ₹0, and values are rounded to whole rupees,
        // so 349.0 shows ₹349.
        holder.price.text = "₹" + String.format("%.0f", item.price ?: 0.0)
        holder.labour.text = "Labour ₹" + String.format("%.0f", item.labour_charge ?: 0.0)
        holder.category.text = item.part_category_name ?: ""
    }

    override fun getItemCount(): Int = items.size
}
