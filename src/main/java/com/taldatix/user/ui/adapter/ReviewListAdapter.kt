/*
 * Binds review entries to rows showing author, star rating, comment and creation date, with no
 * click handling. The list is replaced through update, which redraws all rows, so callers hand in
 * a new list rather than changing the old one.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taldatix.user.R
import com.taldatix.user.network.ReviewDto

class ReviewListAdapter(
    private var items: List<ReviewDto>
) : RecyclerView.Adapter<ReviewListAdapter.ReviewVH>() {

    class ReviewVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.txtUserName)
        val rating: TextView = itemView.findViewById(R.id.txtUserRating)
        val comment: TextView = itemView.findViewById(R.id.txtUserComment)
        val date: TextView = itemView.findViewById(R.id.txtUserDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_review, parent, false)
        return ReviewVH(v)
    }

    override fun onBindViewHolder(holder: ReviewVH, position: Int) {
        val review = items[position]
        // Both a null and a blank name fall back to User; the elvis alone would let an empty
        // string through.
        holder.name.text = (review.user_name ?: "User").ifBlank { "User" }
        holder.rating.text = "★ ${review.rating}"
        holder.comment.text = review.comment ?: ""
        // created_at is shown as received, without parsing or formatting, and null becomes empty
        // text.
        holder.date.text = review.created_at ?: ""
    }

    override fun getItemCount(): Int = items.size

    fun update(newItems: List<ReviewDto>) {
        items = newItems
        notifyDataSetChanged()
    }
}
