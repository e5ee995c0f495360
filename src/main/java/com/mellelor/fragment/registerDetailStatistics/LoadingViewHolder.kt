/*
 * Holds the progress row the adapter shows while another page loads; binding only makes its
 * spinner visible.
 */
package com.mellelor.fragment.registerDetailStatistics

import android.view.View
import android.widget.ProgressBar
import app.posservice.app.R

class LoadingViewHolder(view: View) : ProgressViewHolder(view) {
    private val progressBar: ProgressBar = view.findViewById(R.id.progressCircle)!!

    override fun bind() {
        progressBar.visibility = View.VISIBLE
    }
}
