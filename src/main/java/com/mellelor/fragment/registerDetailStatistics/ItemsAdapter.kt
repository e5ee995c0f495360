/*
 * Lists a register's money orders in a RecyclerView, one row per CstObjOrder with a type icon,
 * title, date and sum. Pages are appended with addItems or replaced with replaceItems. Rows come
 * from createItemViewHolder and are filled in onBindViewHolder, which gives the holder the order
 * at its position and calls bind. Row clicks report the adapter position to the listener set by
 * setOnItemClickListener.
 */
package com.mellelor.fragment.registerDetailStatistics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.posservice.app.R
import com.mellelor.cstobj.CstObjOrder
import com.mellelor.types.Enums
import com.mellelor.utils.UtilsConverter
import java.text.DateFormat
import java.util.Date

// The money orders of a register, with a loading row at the end while the next page loads
class ItemsAdapter : ProgressRecyclerViewAdapter<CstObjOrder>() {
    override val items = ArrayList<CstObjOrder>()
    private var onItemClick: ((Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    /**
     * Only changes the list; no notify call is made here.
     */
    fun addItems(newItems: ArrayList<CstObjOrder>) {
        items.addAll(newItems)
    }

    override fun replaceItems(items: List<CstObjOrder>) {
        this.items.clear()
        this.items.addAll(items)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ProgressViewHolder =
        ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cst_list_item_history, parent, false))

    override fun onBindViewHolder(holder: ProgressViewHolder, position: Int) {
        // getOrNull yields null for a position past the list, and bind then returns without
        // touching the row.
        if (holder is ItemViewHolder) holder.order = items.getOrNull(position)
        holder.bind()
    }

    inner class ItemViewHolder(view: View) : ProgressViewHolder(view) {
        var order: CstObjOrder? = null
        private val typeIcon: ImageView = view.findViewById(R.id.iv_type)!!
        private val nameView: TextView = view.findViewById(R.id.tv_name)!!
        private val dateView: TextView = view.findViewById(R.id.tv_date)!!
        private val valueView: TextView = view.findViewById(R.id.tv_value)!!

        init {
            view.setOnClickListener {
                // bindingAdapterPosition is -1 while the row is unbound, so the range check drops
                // that click and any position outside the list.
                val position = bindingAdapterPosition
                if (position in items.indices) onItemClick?.invoke(position)
            }
        }

        override fun bind() {
            val order = order ?: return
            // DEBIT shows the cash-in icon and CREDIT the cash-out icon; NONE and MOVE set
            // resource 0, which leaves no image.
            typeIcon.setImageResource(
                when (order.orderType.order) {
                    Enums.Order.DEBIT -> R.drawable.choose_icon_cash_in
                    Enums.Order.CREDIT -> R.drawable.choose_icon_cash_out
                    else -> 0
                }
            )
            // Orders whose isStatus is false get the lbl_later text added after the title.
            nameView.text = if (order.isStatus) order.title
                else order.title + " " + itemView.context.getString(R.string.lbl_later)
            // order.date holds seconds and is scaled to milliseconds for Date, then shown in the
            // locale's medium date style.
            dateView.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(order.date * 1000L))
            valueView.text = UtilsConverter.formatCurrencyDigits(order.sum, 2)
        }
    }
}
