// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package upload

fun interface UploadCallback {
    fun fail()
}
