/*
 * Shows active bookings as cards in a RecyclerView, each built from a BookingListItemDto plus
 * optional per-booking overrides held in maps keyed by booking id. The update methods write those
 * maps and rebind the matching row. submitList swaps the list without clearing the maps, so an
 * override stays attached to its id across list refreshes. Taps call back to the host: the card
 * and the estimate line open details, and the button either opens details or starts rating
 * depending on the rate flag.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.taldatix.user.R
import com.taldatix.user.network.BookingListItemDto

class ActiveBookingsPagerAdapter(
    private var items: List<BookingListItemDto>,
    private val onOpenDetails: (BookingListItemDto) -> Unit,
    private val onRate: (BookingListItemDto) -> Unit
) : RecyclerView.Adapter<ActiveBookingsPagerAdapter.ActiveBookingVH>() {

    /**
     * Overlay state set from outside by the update methods; an id missing from a map means the
     * bind falls back to values from the DTO or to hidden defaults.
     */
    private val estimateTextByBookingId = mutableMapOf<Int, String>()
    private val estimateVisibleByBookingId = mutableMapOf<Int, Boolean>()
    private val statusTextByBookingId = mutableMapOf<Int, String>()
    private val scheduleTextByBookingId = mutableMapOf<Int, String>()
    private val rateCtaByBookingId = mutableMapOf<Int, Boolean>()

    inner class ActiveBookingVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: MaterialCardView = itemView.findViewById(R.id.cardActiveBooking)
        val tvCode: TextView = itemView.findViewById(R.id.tvActiveBookingCode)
        val tvServiceName: TextView = itemView.findViewById(R.id.tvActiveBookingServiceName)
        val tvStatus: TextView = itemView.findViewById(R.id.tvActiveBookingStatus)
        val tvTime: TextView = itemView.findViewById(R.id.tvActiveBookingTime)
        val tvEstimate: TextView = itemView.findViewById(R.id.tvActiveBookingEstimate)
        val btnView: MaterialButton = itemView.findViewById(R.id.btnActiveBookingView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActiveBookingVH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_active_booking, parent, false)
        return ActiveBookingVH(view)
    }

    override fun onBindViewHolder(holder: ActiveBookingVH, position: Int) {
        val item = items[position]

        holder.tvCode.text = item.booking_code ?: "#${item.id}"
        holder.tvCode.visibility = if (item.booking_code.isNullOrBlank()) View.GONE else View.VISIBLE
        holder.tvServiceName.text = item.service_name?.takeIf { it.isNotBlank() } ?: "Service"
        // A live status from updateLiveStatus replaces the whole line; otherwise the DTO status is
        // trimmed and prefixed, and a null status reads as "Status: pending".
        holder.tvStatus.text = statusTextByBookingId[item.id]
            ?: "Status: ${(item.status ?: "pending").trim()}"

        // An override schedule is shown as stored, with no prefix added; otherwise date and time
        // are joined with one space, e.g. date only gives "Schedule: <date>", both give "Schedule:
        // <date> <time>", and neither gives "Schedule: -".
        val scheduleText = scheduleTextByBookingId[item.id]
            ?: buildString {
                if (!item.scheduled_date.isNullOrBlank()) append(item.scheduled_date)
                if (!item.scheduled_time.isNullOrBlank()) {
                    if (isNotEmpty()) append(" ")
                    append(item.scheduled_time)
                }
            }.ifBlank { "-" }.let { "Schedule: $it" }
        holder.tvTime.text = scheduleText

        // The estimate line stays hidden until updateEstimate marks this booking visible.
        val showEstimate = estimateVisibleByBookingId[item.id] ?: false
        holder.tvEstimate.visibility = if (showEstimate) View.VISIBLE else View.GONE
        holder.tvEstimate.text = estimateTextByBookingId[item.id] ?: "Estimate received. Tap to view"

        // showRate is read once per bind and captured by the button listener, so the button only
        // switches after the row is rebound, which updateRateCta triggers through
        // notifyItemChanged.
        val showRate = rateCtaByBookingId[item.id] ?: false
        holder.btnView.text = if (showRate) "Rate now" else "View"

        val click = { onOpenDetails(item) }
        holder.card.setOnClickListener { click() }
        holder.btnView.setOnClickListener {
            if (showRate) onRate(item) else click()
        }
        holder.tvEstimate.setOnClickListener { click() }
    }

    override fun getItemCount(): Int = items.size

    fun submitList(newItems: List<BookingListItemDto>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun getItemAt(position: Int): BookingListItemDto? = items.getOrNull(position)

    /**
     * Stores the estimate state even when the booking is not in the current list, so it applies
     * once a later submitList includes that id; only a present row is rebound, found by a linear
     * search on id.
     */
    fun updateEstimate(bookingId: Int, visible: Boolean, text: String) {
        estimateVisibleByBookingId[bookingId] = visible
        estimateTextByBookingId[bookingId] = text
        val index = items.indexOfFirst { it.id == bookingId }
        if (index >= 0) notifyItemChanged(index)
    }

    /**
     * Both texts replace the DTO-derived status and schedule lines exactly as given, so callers
     * supply any label text themselves.
     */
    fun updateLiveStatus(bookingId: Int, statusText: String, scheduleText: String) {
        statusTextByBookingId[bookingId] = statusText
        scheduleTextByBookingId[bookingId] = scheduleText
        val index = items.indexOfFirst { it.id == bookingId }
        if (index >= 0) notifyItemChanged(index)
    }

    /**
     * Switches this booking's button between starting a rating and opening details.
     */
    fun updateRateCta(bookingId: Int, visible: Boolean) {
        rateCtaByBookingId[bookingId] = visible
        val index = items.indexOfFirst { it.id == bookingId }
        if (index >= 0) notifyItemChanged(index)
    }
}
