package app.inbox

// Data for the list header
data class ListHeaderData(
    val appName: String = "",
    val statusMessage: String = "",
    val isOnline: Boolean? = null,
    val adminAvatarUrls: List<String> = emptyList(),
    val showPoweredBy: Boolean = false,
)
