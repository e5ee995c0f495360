/*
 * Key function that returns null for any item it is given.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

internal object NoOpKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
