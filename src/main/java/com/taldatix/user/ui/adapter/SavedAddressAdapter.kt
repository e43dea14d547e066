/*
 * Lists saved addresses with a radio button on the one whose id equals selectedAddressId, plus
 * edit and delete actions. Tapping the row or radio only calls onSelect; the checked mark moves
 * only when the caller passes the new id back through update, which rebinds every row. The address
 * text is built from optional parts so missing fields leave no stray separators.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taldatix.user.R
import com.taldatix.user.network.UserAddressDto

import java.util.Locale

class SavedAddressAdapter(
    private var items: List<UserAddressDto>,
    private var selectedAddressId: Int?,
    private val onSelect: (UserAddressDto) -> Unit,
    private val onEdit: (UserAddressDto) -> Unit,
    private val onDelete: (UserAddressDto) -> Unit
) : RecyclerView.Adapter<SavedAddressAdapter.VH>() {

    fun update(newItems: List<UserAddressDto>, selectedId: Int?) {
        items = newItems
        selectedAddressId = selectedId
        notifyDataSetChanged()
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rb: RadioButton = itemView.findViewById(R.id.rbSelect)
        val txtLabel: TextView = itemView.findViewById(R.id.txtLabel)
        val txtAddress: TextView = itemView.findViewById(R.id.txtAddress)
        val btnEdit: TextView = itemView.findViewById(R.id.btnEdit)
        val btnDelete: TextView = itemView.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_saved_address, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]


        // A null label becomes home, and only a lowercase first character is titlecased; e.g.
        // office shows as Office, while OFFICE stays unchanged.
        val labelCap = (item.label ?: "home").replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        }
        holder.txtLabel.text = labelCap

        val line = buildString {
            if (!item.house_no.isNullOrBlank()) {
                append(item.house_no)
                append(", ")
            }
            append(item.address_line)

            val cityPart = item.city ?: ""
            val pinPart = item.pincode ?: ""
            // A second line is added only when city or pincode has text; e.g. Pune with 411001
            // gives Pune - 411001, and a lone pincode gives just 411001.
            if (cityPart.isNotBlank() || pinPart.isNotBlank()) {
                append("\n")
                if (cityPart.isNotBlank()) append(cityPart)
                if (pinPart.isNotBlank()) {
                    if (cityPart.isNotBlank()) append(" - ")
                    append(pinPart)
                }
            }
        }
        holder.txtAddress.text = line


        // Set on every bind because recycled holders keep the previous row's checked state.
        holder.rb.isChecked = (selectedAddressId == item.id)
        // Radio and whole row report the same selection, so either tap has one effect.
        holder.rb.setOnClickListener { onSelect(item) }

        holder.itemView.setOnClickListener { onSelect(item) }


        holder.btnEdit.setOnClickListener { onEdit(item) }
        holder.btnDelete.setOnClickListener { onDelete(item) }
    }

    override fun getItemCount(): Int = items.size
}
