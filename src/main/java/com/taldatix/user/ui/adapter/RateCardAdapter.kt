/*
 * Shows RateCardDto entries as rows with a title, a rupee amount and an optional note.
 * onBindViewHolder fills each row from its DTO and turns null fields into empty text or 0. update
 * replaces the list and redraws all rows.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.network.RateCardDto

class RateCardAdapter(
    private var items: List<RateCardDto>
) : RecyclerView.Adapter<RateCardAdapter.RateCardVH>() {

    class RateCardVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.txtRateTitle)
        val amount: TextView = itemView.findViewById(R.id.txtRateAmount)
        val note: TextView = itemView.findViewById(R.id.txtRateNote)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RateCardVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rate_card, parent, false)
        return RateCardVH(v)
    }

    override fun onBindViewHolder(holder: RateCardVH, position: Int) {
        val item = items[position]

        holder.title.text = item.title ?: ""
        // A null amount shows "₹0"; "%.0f" rounds to a whole number, e.g. 149.6 gives "₹150".
        holder.amount.text = "₹" + String.format("%.0f", item.amount ?: 0.0)

        val note = item.note?.trim().orEmpty()
        // A null or whitespace-only note hides the view; new text is set only when the note shows,
        // so a hidden view may still hold an older row's note.
        if (note.isBlank()) {
            holder.note.visibility = View.GONE
        } else {
            holder.note.visibility = View.VISIBLE
            holder.note.text = note
        }
    }

    override fun getItemCount(): Int = items.size

    fun update(newItems: List<RateCardDto>) {
        items = newItems
        // Redraws every row after the whole list is swapped.
        notifyDataSetChanged()
    }
}
