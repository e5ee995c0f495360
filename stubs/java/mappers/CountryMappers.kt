// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package mappers

import country.CountryEntity
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale

/** A region code ("DE") as a country: its name, flag emoji, region and calling code. */
fun String.toCountryEntity(phoneNumberUtil: PhoneNumberUtil): CountryEntity {
    val flag = if (length == 2 && all { it in 'A'..'Z' }) {
        String(Character.toChars(0x1F1E6 + this[0].code - 'A'.code)) + String(Character.toChars(0x1F1E6 + this[1].code - 'A'.code))
    } else null
    return CountryEntity(Locale("", this).displayCountry, flag, this, phoneNumberUtil.getCountryCodeForRegion(this))
}
