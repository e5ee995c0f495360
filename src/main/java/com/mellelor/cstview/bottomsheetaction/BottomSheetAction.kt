/*
 * A bottom-sheet dialog showing a grid of actions for a piece of text. It offers two built-in
 * entries that copy or share the text, followed by the apps that resolve the given intents.
 * onCreate builds the list once. getMatchingApps turns each resolved activity into an AppInfo
 * whose tap starts that intent in that app, and removeDuplicateLabels keeps one entry per label.
 * Every action dismisses the dialog after running.
 */
package com.mellelor.cstview.bottomsheetaction

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.posservice.app.R
import com.mellelor.App
import com.mellelor.utils.UtilsAction
import com.google.android.material.bottomsheet.BottomSheetDialog

class BottomSheetAction(
		private val actionIntents: List<Intent>,
		private val sharedText: String,
		private val ctx: Context,
) : BottomSheetDialog(ctx) {
	private val tag = "BottomSheetAction"
	
	private var recyclerView: RecyclerView? = null
	
	private val spanCount = 5 // Number of columns in grid
	
	// ================================================================================
	// EVENT - onCreate
	// ================================================================================
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(LayoutInflater.from(ctx).inflate(R.layout.bottom_sheet_action, null))
		Log.d(tag, "onCreate: " + "content: $sharedText")
		
		recyclerView = findViewById<RecyclerView>(R.id.actions_list)?.apply {
			adapter = ActionAdapter().apply {
				// The two default entries always come before the app entries, so they fill the
				// first two cells.
				items = buildDefaultActions() + getMatchingApps(actionIntents, true)
			}
			layoutManager = GridLayoutManager(context,spanCount)
		}
		
		// On tablets the sheet wraps its content width instead of spanning the screen. Height
		// fills the window in both cases.
		if (App.isTablet())
		{
			window?.setLayout(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			)
		}
		else
		{
			window?.setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			)
		}
		
		// Clears the background of the material sheet container so it paints nothing behind the
		// inflated layout.
		window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
	}
	// ================================================================================
	
	private fun buildDefaultActions(): List<AppInfo>
	{
		return listOf(
				AppInfo(
						appName = ctx.getString(R.string.bs_act_copy),
						appIcon = ContextCompat.getDrawable(ctx, R.drawable.nd_motion_product),
						default = true,
						onClick = { copyText() }
				),
				AppInfo(
						appName = ctx.getString(R.string.bs_act_share),
						appIcon = ContextCompat.getDrawable(ctx, R.drawable.popup_share),
						default = true,
						onClick = { shareText() }
				)
		)
	}

	/**
	 * Each default action hands sharedText to UtilsAction and then closes the sheet.
	 */
	private fun copyText()
	{
		UtilsAction.copyText(sharedText)
		dismiss()
	}

	private fun shareText()
	{
		UtilsAction.shareText(sharedText)
		dismiss()
	}
	
	// ================================================================================
	// FUNCTION - getMatchingApps
	// ================================================================================
	private fun getMatchingApps(intents: List<Intent>, isSystemAtLast: Boolean = true): List<AppInfo> {
		val pm = ctx.packageManager
		
		val uniqueList = LinkedHashSet<AppInfo>()
		for (intent in intents) {
			
			// MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, which
			// startActivity needs for implicit intents.
			val resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
			
			val appList = resolveInfos.map { resolveInfo: ResolveInfo? ->
				AppInfo(
						appName = resolveInfo?.loadLabel(pm).toString(),
						appIcon = resolveInfo?.loadIcon(pm),
						onClick = {
							val intent = intent.apply {
								// The package is set on the loop's intent itself, so only the
								// tapped app receives it. NEW_TASK lets startActivity work when
								// ctx is not an Activity context.
								setPackage(resolveInfo?.activityInfo?.packageName)
								addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							}
							ctx.startActivity(intent)
							dismiss()
						},
						isSystem = resolveInfo?.activityInfo?.applicationInfo?.flags?.let {
							(it and ApplicationInfo.FLAG_SYSTEM) == 0
						} != true
				)
			}
			uniqueList.addAll(appList)
		}
		// Dedup by label keeps the first app seen, so an app matching several intents keeps the
		// callback of the earliest intent.
		val listWithoutDuplicates = removeDuplicateLabels(uniqueList.toList())

		// Sort by the system flag, system apps come first
		return if (isSystemAtLast)
		{
			// sortedBy is stable and false sorts before true, so entries with isSystem true come
			// first and each group keeps its order.
			listWithoutDuplicates.sortedBy { !it.isSystem }
		}
		else listWithoutDuplicates
	}
	// ================================================================================
	
	// ================================================================================
	// FUNCTION - removeDuplicateLabels, removes duplicated labels apps
	// ================================================================================
	private fun removeDuplicateLabels(apps: List<AppInfo>): List<AppInfo> {
		val uniqueList = LinkedHashSet<AppInfo>() //The linked hash set keeps the order of the added apps
		val seenTitles = mutableListOf<String>()
		
		for (app in apps) {
			// For example, entries Phone, Messages, Phone keep the first Phone and Messages.
			if (!seenTitles.contains(app.appName)) {
				seenTitles.add(app.appName)
				uniqueList.add(app)
			}
		}
		
		return uniqueList.toList()
	}
	// ================================================================================
}
