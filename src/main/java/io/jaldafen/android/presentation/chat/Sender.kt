/*
 * Optional sender name and avatar URL, with value equality.
 */
package io.jaldafen.android.presentation.chat

data class Sender(val name: String?, val avatarUrl: String?)
