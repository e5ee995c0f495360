// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package realtime

/** A realtime channel: its method and the modifiers appended to it. */
interface Channel {
    fun method(): String
    fun modifiers(): List<String>
    fun hasModifiers(): Boolean = modifiers().isNotEmpty()
}
