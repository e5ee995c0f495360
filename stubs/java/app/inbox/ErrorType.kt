// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package app.inbox

// No error kind is named by the first commit's files.
enum class ErrorType
