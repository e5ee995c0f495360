package com.mellelor.utils

import android.content.Context
import android.widget.EditText
import com.mellelor.jobs.NetworkValidationJob
import com.google.android.material.textfield.TextInputLayout

/**
 * Подкласс для кандидатов с текстовым полем под network validation.
 * @param context Контекст для показа лоадера.
 * Без контекста лоадер не показывается.
 */
class NetworkValidationCandidate(
    override val editText: EditText,
    override val inputLayout: TextInputLayout,
    val context: Context? = null,
    var job: NetworkValidationJob? = null
) :
    ValidationCandidate(editText, inputLayout, ValidationType.API) {
    var listener: NetworkValidationListener? = null
}
