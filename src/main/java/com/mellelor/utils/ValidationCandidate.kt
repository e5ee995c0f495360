/*
 * Holds one field, its error layout, its rule, and whether empty input fails.
 */
package com.mellelor.utils

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

open class ValidationCandidate(
    open val editText: EditText,
    open val inputLayout: TextInputLayout,
    open val type: ValidationType,
    open val isRequired: Boolean = false,
)
