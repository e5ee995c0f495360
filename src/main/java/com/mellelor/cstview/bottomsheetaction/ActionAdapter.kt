/*
 * Binds a list of AppInfo entries to grid cells inflated from item_action. Each cell shows the
 * entry's name and icon and runs its onClick when tapped. The owner assigns items before the
 * adapter is attached, because the setter sends no change notification.
 */
package com.mellelor.cstview.bottomsheetaction

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import app.posservice.app.R

class ActionAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<AppViewHolder>()
{
	var items: List<AppInfo> = emptyList()
	
	// ================================================================================
	// EVENT - onCreateViewHolder
	// ================================================================================
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
		// attachToRoot is false because RecyclerView adds the view itself, but parent is still
		// passed so item_action's layout params are resolved.
		val view = LayoutInflater.from(parent.context).inflate(R.layout.item_action, parent, false)
		return AppViewHolder(view)
	}
	// ================================================================================
	
	// ================================================================================
	// EVENT - getItemCount
	// ================================================================================
	override fun getItemCount() = items.size
	// ================================================================================
	
	// ================================================================================
	// EVENT - onBindViewHolder
	// ================================================================================
	override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
		val app = items[position]
		
		holder.nameView.text = app.appName
		holder.iconView.setImageDrawable(app.appIcon)
		
		// Default entries get a tinted icon on an oval outline. The else branch clears both
		// because a recycled holder may still carry that styling from an earlier default entry.
		if (app.default)
		{
			ImageViewCompat.setImageTintList(holder.iconView, ColorStateList.valueOf(holder.itemView.context.resources.getColor(R.color.clBaseBackground)))
			holder.iconView.background = ResourcesCompat.getDrawable(holder.itemView.resources, R.drawable.shape_oval_1dp, null)
		}
		else
		{
			ImageViewCompat.setImageTintList(holder.iconView, null)
			holder.iconView.background = null
		}
		
		// The listener is replaced on every bind so a recycled cell runs the callback of its
		// current item.
		holder.itemView.setOnClickListener {
			app.onClick.invoke()
		}
	}
	// ================================================================================
}
