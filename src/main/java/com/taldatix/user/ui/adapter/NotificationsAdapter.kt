/*
 * Shows one row per notification with its title, message and creation date, and replaces its whole
 * list through update.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.network.NotificationDto

class NotificationsAdapter(
    private var items: List<NotificationDto>
) : RecyclerView.Adapter<NotificationsAdapter.NotificationVH>() {

    class NotificationVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tvNotifTitle)
        val message: TextView = itemView.findViewById(R.id.tvNotifMessage)
        val date: TextView = itemView.findViewById(R.id.tvNotifDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return NotificationVH(v)
    }

    /**
     * Rows follow the order of the given list, with no sorting here.
     */
    override fun onBindViewHolder(holder: NotificationVH, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.message.text = item.message
        // A missing created_at leaves the date blank.
        holder.date.text = item.created_at ?: ""
    }

    override fun getItemCount(): Int = items.size

    fun update(newItems: List<NotificationDto>) {
        items = newItems
        // The list reference is replaced and all rows are redrawn, with no difference between the
        // lists computed.
        notifyDataSetChanged()
    }
}
