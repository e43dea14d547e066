/*
 * Fills item_booking rows for a RecyclerView from booking summaries: the code, the schedule, a
 * status chip coloured by status group, an amount chip, and a cancellation reason that appears
 * only for cancelled bookings. Tapping a row passes its item to onClick. update replaces the whole
 * list and redraws every row.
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
import com.taldatix.user.network.BookingListItemDto

class BookingListAdapter(
    private var items: List<BookingListItemDto>,
    private val onClick: (BookingListItemDto) -> Unit
) : RecyclerView.Adapter<BookingListAdapter.VH>() {

    /**
     * Looks up the row's views once when the row is inflated, so binding does not search the view
     * tree again.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCode: TextView = itemView.findViewById(R.id.tvBookingItemCode)
        val tvTime: TextView = itemView.findViewById(R.id.tvBookingItemTime)
        val chipStatus: Chip = itemView.findViewById(R.id.chipStatus)
        val chipAmount: Chip = itemView.findViewById(R.id.chipAmount)
        val tvReason: TextView = itemView.findViewById(R.id.tvBookingItemReason)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_booking, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // Falls back to the id when there is no booking code, for example id 42 gives "Booking:
        // #42".
        holder.tvCode.text = "Booking: " + (item.booking_code ?: ("#" + item.id))

        // A null status counts as pending, and surrounding spaces are trimmed before the status is
        // used for both the label and the colour match.
        val rawStatus = (item.status ?: "pending").trim()
        val normalizedStatus = rawStatus.lowercase()
        // Only the first character is capitalised, so "in_progress" shows as "In_progress". A
        // blank status shows "Pending", but its normalized value is empty and so takes the else
        // colour.
        val statusLabel = if (rawStatus.isEmpty()) "Pending" else rawStatus.replaceFirstChar { it.uppercaseChar() }
        val reason = (item.cancel_reason ?: "").trim()
        // Both spellings count as cancelled, matching the two spellings in the colour table below.
        val isCancelled = (normalizedStatus == "cancelled" || normalizedStatus == "canceled")

        holder.chipStatus.text = statusLabel
        // Every branch uses white text, with the same colour for background and stroke; unknown
        // statuses fall to the primary colour.
        val (bgColor, strokeColor, textColor) = when (normalizedStatus) {
            "completed" -> Triple(R.color.mf_success, R.color.mf_success, android.R.color.white)
            "cancelled", "canceled" -> Triple(R.color.mf_danger, R.color.mf_danger, android.R.color.white)
            "in_progress", "assigned", "accepted", "arrived", "start_pending" -> Triple(R.color.mf_secondary_variant, R.color.mf_secondary_variant, android.R.color.white)
            else -> Triple(R.color.mf_primary, R.color.mf_primary, android.R.color.white)
        }

        holder.chipStatus.setChipBackgroundColorResource(bgColor)
        holder.chipStatus.setChipStrokeColorResource(strokeColor)
        holder.chipStatus.setTextColor(
            ContextCompat.getColor(holder.itemView.context, textColor)
        )

        // Both branches set visibility and text because holders are recycled; without the else
        // branch, a reason from an earlier row could show on this one.
        if (isCancelled && reason.isNotBlank()) {
            holder.tvReason.visibility = View.VISIBLE
            holder.tvReason.text = "Reason: $reason"
        } else {
            holder.tvReason.visibility = View.GONE
            holder.tvReason.text = ""
        }

        // A blank date or time is treated the same as a missing one.
        val datePart = item.scheduled_date?.takeIf { it.isNotBlank() } ?: ""
        val timePart = item.scheduled_time?.takeIf { it.isNotBlank() } ?: ""
        // Puts one space between date and time only when both are present; if only one exists it
        // is shown alone, and "-" is shown when neither exists.
        val sb = StringBuilder()
        if (datePart.isNotBlank()) sb.append(datePart)
        if (timePart.isNotBlank()) {
            if (sb.isNotEmpty()) sb.append(" ")
            sb.append(timePart)
        }
        val scheduleLine = sb.toString()
        holder.tvTime.text = if (scheduleLine.isNotBlank()) "Schedule: $scheduleLine" else "Schedule: -"

        // The invoice total takes priority over the booking total, and the amount is 0 when both
        // are null.
        val realTotal = item.invoice_total_amount ?: item.total_amount ?: 0.0
        // "%.0f" rounds to whole units with no decimals, so 149.5 shows as "₹150".
        holder.chipAmount.text = "₹${String.format("%.0f", realTotal)}"

        holder.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * notifyDataSetChanged rebinds every visible row; the old and new lists are not compared.
     */
    fun update(newItems: List<BookingListItemDto>) {
        items = newItems
        notifyDataSetChanged()
    }
}
