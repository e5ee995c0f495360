package com.mellelor.fragment.registerDetailStatistics

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // Binds data to the view holder
    abstract fun bind()
}
