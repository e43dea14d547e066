/*
 * Shows the signed-in user's rent bookings as list rows, each with a title, a date range, a status
 * chip and an amount chip. Each row's text and chip colours come only from its
 * RentBookingListItemDto. Tapping a row passes that item to the onClick callback given by the
 * owner. The owner replaces the whole list through update, which redraws every row.
 */
package com.taldatix.user.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.taldatix.user.R
import com.taldatix.user.network.RentBookingListItemDto

class RentBookingListAdapter(
    private var items: List<RentBookingListItemDto>,
    private val onClick: (RentBookingListItemDto) -> Unit
) : RecyclerView.Adapter<RentBookingListAdapter.VH>() {

    /**
     * Looks up the row's child views once per inflated row, so they are not searched again each
     * time the row is rebound.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvRentBookingTitle)
        val tvDates: TextView = itemView.findViewById(R.id.tvRentBookingDates)

        val chipStatus: Chip = itemView.findViewById(R.id.chipRentStatus)
        val chipAmount: Chip = itemView.findViewById(R.id.chipRentAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rent_booking, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val item = items[pos]

        // When item_name is null the title falls back to the item id, so an unnamed item with
        // rent_item_id 12 shows "Rent: #12".
        holder.tvTitle.text = "Rent: ${item.item_name ?: "#${item.rent_item_id}"}"

        // STATUS (CHIP)
        val rawStatus = (item.status ?: "pending").trim()
        // A null status counts as "pending", and a blank status also shows as "Pending". Any other
        // value keeps its spelling with only the first letter raised, so "completed" shows as
        // "Completed".
        val status =
            if (rawStatus.isBlank()) "Pending"
            else rawStatus.replaceFirstChar { it.uppercaseChar() }

        holder.chipStatus.text = status

        val s = rawStatus.lowercase()

        // Colours are picked from the trimmed, lowercased status, so "Cancelled " and "canceled"
        // both turn red. "requested" shares the pending colour, and any unknown status falls back
        // to mf_primary. Text is always white.
        val (bg, stroke, textColor) = when (s) {

            "completed" -> Triple(
                R.color.mf_success,
                R.color.mf_success,
                android.R.color.white
            )

            "pending" -> Triple(
                R.color.mf_secondary_variant,
                R.color.mf_secondary_variant,
                android.R.color.white
            )

            "canceled", "cancelled" -> Triple(
                R.color.mf_danger,
                R.color.mf_danger,
                android.R.color.white
            )

            "requested" -> Triple(
                R.color.mf_secondary_variant,
                R.color.mf_secondary_variant,
                android.R.color.white
            )

            else -> Triple(
                R.color.mf_primary,
                R.color.mf_primary,
                android.R.color.white
            )
        }

        holder.chipStatus.setChipBackgroundColorResource(bg)

        holder.chipStatus.setChipStrokeColorResource(stroke)

        holder.chipStatus.setTextColor(
            ContextCompat.getColor(holder.itemView.context, textColor)
        )

        // DATES
        val dates = buildString {
            if (!item.start_date.isNullOrBlank()) append(item.start_date)
            if (!item.end_date.isNullOrBlank()) {
                // The arrow is added only when a start date came first, so a row with just an end
                // date shows that date alone.
                if (isNotEmpty()) append("  →  ")
                append(item.end_date)
            }
        }

        // A null day count becomes 0, so the "(N days)" suffix appears only for a positive count
        // and only when some date text exists.
        val days = item.total_days ?: 0
        holder.tvDates.text =
            if (dates.isNotBlank() && days > 0) {
                "Dates: $dates  ($days days)"
            } else if (dates.isNotBlank()) {
                "Dates: $dates"
            } else {
                "Dates: -"
            }

        // AMOUNT
        holder.chipAmount.text = "₹" + String.format("%.0f", item.total_amount ?: 0.0)

        // The listener is set again on every bind, so a recycled row reports the item it now
        // shows, not the one it showed before.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * Swaps in the new list by reference and redraws every row, without working out which rows
     * changed.
     */
    fun update(newItems: List<RentBookingListItemDto>) {
        items = newItems
        notifyDataSetChanged()
    }
}
