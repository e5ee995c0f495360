package app.inbox

// Data for one conversation row
data class ConversationUiItem(
    val id: String,
    val lastMessageText: String,
    val lastMessagePrefix: String?,
    val lastMessageIcon: MessageIcon,
    val lastMessageTime: String,
    val unreadCount: Int,
    val adminName: String?,
    val adminAvatarUrl: String?,
    val lastAdminId: String?,
    val isClosed: Boolean,
    val isRecent: Boolean,
    val isLastMessageDeleted: Boolean,
)
