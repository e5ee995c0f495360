// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists the countries; the one picked goes back as "SELECTED_COUNTRY". */
class CountriesBottomSheetSdkActivity : Activity() {
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        scope.launch {
            val countries = withContext(Dispatchers.Default) { LoadCountriesCoroutine(this@CountriesBottomSheetSdkActivity).invoke(this) }
            list.adapter = ArrayAdapter(this@CountriesBottomSheetSdkActivity, android.R.layout.simple_list_item_1,
                countries.map { "${it.flag.orEmpty()} ${it.name} +${it.countryCode}" })
            list.setOnItemClickListener { _, _, position, _ ->
                setResult(RESULT_OK, Intent().putExtra("SELECTED_COUNTRY", countries[position]))
                finish()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
