// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.core.main

/** The SDK version from the jar manifest, if any. */
fun getVersion(): String? = SdkCore::class.java.`package`?.implementationVersion
