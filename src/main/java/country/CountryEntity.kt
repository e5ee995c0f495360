/*
 * Serializable country record; only the flag may be null.
 */
package country

import java.io.Serializable

data class CountryEntity(val name: String, val flag: String?, val region: String, val countryCode: Int) : Serializable
