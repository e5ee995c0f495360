/*
 * Builds lists of implicit intents for an address, an email or a phone-like string.
 * BottomSheetAction queries the package manager with each list in order and shows one cell per
 * resolving app. List order matters there: an app whose label was already seen for an earlier
 * intent is dropped, so earlier intents win.
 */
package com.mellelor.cstview.bottomsheetaction

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract

object ActionIntents {
	
	// ================================================================================
	// FUNCTION - createMapIntents
	// ================================================================================
	@JvmStatic
	fun createMapIntents(address: String): List<Intent> {
		// The address is URI-encoded so spaces and symbols survive as the geo search query.
		val encodedAddress = Uri.encode(address)
		
		val mapIntent = Intent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$encodedAddress")))
		
		return listOf(mapIntent)
	}
	// ================================================================================
	
	// ================================================================================
	// FUNCTION - createEmailIntents
	// ================================================================================
	@JvmStatic
	fun createEmailIntents(email: String): List<Intent> {
		// The mailto: data limits resolution to mail apps, and EXTRA_EMAIL takes the recipient as
		// a string array.
		val mailIntent = Intent(Intent.ACTION_SENDTO).apply {
			data = Uri.parse("mailto:")
			putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
		}
		
		val contactIntent = Intent(Intent.ACTION_INSERT_OR_EDIT).apply {
			type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
			putExtra(ContactsContract.Intents.Insert.EMAIL, email)
		}
		
		return listOf(mailIntent, contactIntent)
	}
	// ================================================================================
	
	// ================================================================================
	// FUNCTION - createPhoneIntents
	// ================================================================================
	@JvmStatic
	fun createPhoneIntents(content: String): List<Intent> {
		
		val contactIntent = Intent(Intent.ACTION_INSERT_OR_EDIT).apply {
			type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
			putExtra(ContactsContract.Intents.Insert.PHONE, content)
		}
		
		// The intent is pinned to one package, so only that app can resolve it, and content goes
		// into the URL path unencoded.
		val intentTelegram = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/${content}")).apply {
			setPackage("org.telegram.messenger")
		}
		
		val intentCall = Intent(Intent.ACTION_DIAL).apply {
			data = Uri.parse("tel:${content}")
		}
		
		val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
			data = Uri.parse("smsto:${content}")
		}

		// Dial comes first, so an app that handles dialing and another intent under one label
		// opens the dialer.
		return listOf(intentCall, smsIntent, intentTelegram, contactIntent)
	}
}
