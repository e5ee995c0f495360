package io.jaldafen.android.presentation.chat

/**
 * One avatar in the floating avatar overlay. [key] identifies the entry,
 * [avatarUrl] may be null, and [topY] is the avatar's vertical position.
 */
data class FloatingAvatarData(
    val key: String,
    val avatarUrl: String?,
    val topY: Int,
)
