/*
 * Holds the name and icon views of one item_action cell, looked up once when the holder is
 * created.
 */
package com.mellelor.cstview.bottomsheetaction

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.posservice.app.R

class AppViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
	val nameView: TextView = view.findViewById<TextView>(R.id.name)!!
	val iconView: ImageView = view.findViewById<ImageView>(R.id.icon)!!
}
