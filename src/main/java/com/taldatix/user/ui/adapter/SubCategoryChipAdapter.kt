/*
 * Renders sub-categories as chips. The chip whose id equals selectedId gets the selected
 * background and white text, and all others get the unselected look. The selection lives in the
 * adapter and changes only through setItems or setSelected, each of which redraws every chip. A
 * tap only reports the chip through onChipClick, so the caller must call setSelected for the
 * highlight to move.
 */
package com.taldatix.user.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.network.SubCategoryDto

class SubCategoryChipAdapter(
    private var items: List<SubCategoryDto>,
    private val onChipClick: (SubCategoryDto?) -> Unit
) : RecyclerView.Adapter<SubCategoryChipAdapter.ChipViewHolder>() {

    private var selectedId: Int? = null

    /**
     * selected defaults to null, so passing only a list also clears the highlight.
     */
    fun setItems(newItems: List<SubCategoryDto>, selected: Int? = null) {
        items = newItems
        selectedId = selected
        notifyDataSetChanged()
    }

    fun setSelected(id: Int?) {
        selectedId = id
        notifyDataSetChanged()
    }

    class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The inflated layout root must itself be a LinearLayout, or this cast throws. It carries
         * both the background and the click listener.
         */
        private val container: LinearLayout = itemView as LinearLayout
        private val txtName: TextView = itemView.findViewById(R.id.txtChipName)

        fun bind(item: SubCategoryDto, selectedId: Int?, onClick: (SubCategoryDto?) -> Unit) {
            txtName.text = item.name
            // A null selectedId highlights nothing. With selectedId 0, the chip with id 0 is
            // highlighted even though its click reports null.
            val isSelected = selectedId != null && item.id == selectedId
            if (isSelected) {
                container.background = itemView.context.getDrawable(R.drawable.bg_chip_selected)
                txtName.setTextColor(itemView.context.getColor(android.R.color.white))
            } else {
                container.background = itemView.context.getDrawable(R.drawable.bg_chip_unselected)
                txtName.setTextColor(itemView.context.getColor(R.color.mf_text_dark))
            }

            // An id of 0 stands for "no sub-category", so it is reported as null
            container.setOnClickListener {
                val subCategoryToPass = if (item.id == 0) null else item
                onClick(subCategoryToPass)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_subcategory_chip, parent, false)
        return ChipViewHolder(view)
    }

    /**
     * The selectedId is read at bind time, which is why a selection change needs a full refresh.
     */
    override fun onBindViewHolder(holder: ChipViewHolder, position: Int) = holder.bind(items[position], selectedId, onChipClick)

    override fun getItemCount(): Int = items.size
}
