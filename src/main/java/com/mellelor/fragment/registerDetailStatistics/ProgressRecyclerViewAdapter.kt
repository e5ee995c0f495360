package com.mellelor.fragment.registerDetailStatistics

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.posservice.app.R

private const val DEFAULT_VIEW_TYPE = 0
private const val LOADING_VIEW_TYPE = 189

abstract class ProgressRecyclerViewAdapter<T> : RecyclerView.Adapter<ProgressViewHolder>() {
    abstract val items: List<T>
    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): ProgressViewHolder
    abstract fun replaceItems(items: List<T>)
    private var isLastPosition = false
    private val loadingVisibleData = MutableLiveData(false)

    // Calculates item count with loading state consideration
    final override fun getItemCount(): Int {
        val loadingFlag = if (loadingVisibleData.value == true) { 1 } else { 0 }
        return items.size + loadingFlag
    }

    // Gets item view type considering loading state
    final override fun getItemViewType(position: Int): Int {
        isLastPosition = position == itemCount - 1
        return when {
            isLastPosition && loadingVisibleData.value == true -> LOADING_VIEW_TYPE
            else -> getDefaultItemViewType(position)
        }
    }

    // Shows loading indicator
    fun addLoadingItem() {
        loadingVisibleData.value = true
        notifyItemInserted(itemCount - 1)
    }

    // Provides default view type if needed
    open fun getDefaultItemViewType(position: Int) = DEFAULT_VIEW_TYPE

    // Checks if current item is last
    fun isLastItem() = isLastPosition

    // Binds data to view holder
    override fun onBindViewHolder(holder: ProgressViewHolder, position: Int) = holder.bind()

    // Creates appropriate view holder based on type
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgressViewHolder =
        when (viewType) {
            LOADING_VIEW_TYPE -> LayoutInflater.from(parent.context)
                .inflate(R.layout.cst_list_item_select_progress, parent, false)
                .let { LoadingViewHolder(it) }
            else -> createItemViewHolder(parent, viewType)
        }

    // Removes loading indicator
    fun removeLoadingItem() {
        loadingVisibleData.value = false
        notifyItemRemoved(itemCount)
    }

    // Updates items and removes loading
    fun updateItems(items: List<T>) {
        replaceItems(items)
        loadingVisibleData.value = false
        notifyDataSetChanged()
    }
}
