/*
 * One entry shown in the action grid, with its tap callback.
 */
package com.mellelor.cstview.bottomsheetaction

import android.graphics.drawable.Drawable

data class AppInfo(
		val appName: String,
		val appIcon: Drawable?,
		val default: Boolean = false,
		val onClick: () -> Unit,
		val isSystem: Boolean = false,
)
